/*
 * Eagerly built singleton that owns one DoorStatisticsCollector and hands that same instance to
 * every caller of getDoorStatisticsCollector, so all users share one collector object.
 */
package com.fenvovel.onboard.index.address.v2.collector;

public class StatisticsCollectorFactory {
    private static StatisticsCollectorFactory instance = new StatisticsCollectorFactory();
    private StatisticsCollector doorStatisticsCollector = new DoorStatisticsCollector();

    private StatisticsCollectorFactory(){

    }

    public StatisticsCollector getDoorStatisticsCollector() {
        return doorStatisticsCollector;
    }

    public static StatisticsCollectorFactory getInstance(){
        return instance;
    }
}
