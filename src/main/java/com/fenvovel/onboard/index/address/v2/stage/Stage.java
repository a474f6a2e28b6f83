package com.fenvovel.onboard.index.address.v2.stage;

/**
 * Defines a stage which processes data flowing from a source and produces a target used as the next stage's input.
 *
 */
public interface Stage<I, O> {

    /**
     * Starts the work and returns the target the next stage reads from.
     */
    O transform(I source);

    void awaitTermination() throws InterruptedException;

    void close();

    boolean isFinished();
}
