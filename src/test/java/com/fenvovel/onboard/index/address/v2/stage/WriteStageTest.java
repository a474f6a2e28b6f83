package com.fenvovel.onboard.index.address.v2.stage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.address.task.NoMoreSignal;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.util.OrderedQueue;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

/**
 * The write stage of the address index pipeline: it reports finished only once its writer has
 * drained the document queue and stopped.
 */
public class WriteStageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void isFinishedOnlyOnceTheWriterHasStopped() throws Exception {
        // the region names the street schema of the writer
        Region.updateRegion("NA");
        IndexArea area = new IndexArea();
        area.setLayer(IndexLayer.STREET);
        area.setIndexPath(tmp.newFolder("street").getPath());
        IndexingContext context = new IndexingContext();
        context.setArea(area);
        WriteStage stage = new WriteStage(1, context);
        OrderedQueue<List<UnifiedInputDocument>> queue = new OrderedQueue<>(1);
        stage.transform(queue);
        // the queue is still open, so the writer is still polling it
        assertFalse(stage.isFinished());
        queue.close(new NoMoreSignal(0));
        stage.awaitTermination();
        assertTrue(stage.isFinished());
        stage.close();
    }
}
