/*
 * Singleton that maps a ProvideType to one of two provider objects it creates once, so repeated
 * calls with the same type return the same provider instance.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider;

public class DataProvideFactory {

    private static DataProvideFactory instance = new DataProvideFactory();

    private UberDataProvider uberDataProvider = new UberDataProvider();
    private DataProvider dataProvider = new DataProvider();

    public enum ProvideType{UBER,PIPELINE}

    private DataProvideFactory(){

    }
    /**
     * PIPELINE and any other value return the plain DataProvider, while a null type makes the
     * switch throw NullPointerException.
     */
    public RawDataProvider getDataProvider(ProvideType type){
        RawDataProvider retProvider = null;
        switch(type){
            case UBER:
                retProvider = uberDataProvider;
                break;
            case PIPELINE:
                retProvider = this.dataProvider;
                break;
            default:
                retProvider = this.dataProvider;
                break;
        }
        return retProvider;
    }

    public static DataProvideFactory getInstance(){
        return instance;
    }
}
