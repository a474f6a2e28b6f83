/*
 * Chains a read, a build and a write stage, each with its own thread count, into one pipeline for
 * an indexing context. buildIndex hands the context to the read stage and feeds each stage's
 * result into the next; awaitTermination must follow to wait for the stages and close them.
 */
package com.fenvovel.onboard.index.address.v2.builders;

import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.dataprovider.DataProvideFactory;
import com.fenvovel.onboard.index.address.v2.stage.BuildStage;
import com.fenvovel.onboard.index.address.v2.stage.ReadStage;
import com.fenvovel.onboard.index.address.v2.stage.WriteStage;

import org.apache.log4j.Logger;

public class IndexBuilder<D> {
    private ReadStage<D> readStage;
    private BuildStage<D> buildStage;
    private WriteStage writeStage;
    protected Logger logger = org.apache.log4j.Logger.getLogger(getClass());

    private IndexingContext context;

    public IndexBuilder(int readStageThreadNum, int buildStageThreadNum, int writeStageThreadNum, IndexingContext context, DataProvideFactory.ProvideType provideType) {
        this.readStage = new ReadStage<D>(readStageThreadNum, provideType);
        this.buildStage = new BuildStage<D>(buildStageThreadNum, context);
        this.writeStage = new WriteStage(writeStageThreadNum, context);
        this.context = context;
    }

    public void buildIndex() {
        writeStage.transform(buildStage.transform(readStage.transform(context)));
    }

    /**
     * Waits for and closes the stages in data-flow order, read then build then write, each one
     * awaited before it is closed.
     */
    public void awaitTermination() throws InterruptedException {
        readStage.awaitTermination();
        readStage.close();

        buildStage.awaitTermination();
        buildStage.close();

        writeStage.awaitTermination();
        writeStage.close();
    }
}
