/*
 * Base for iterators that pull typed records from a DAO: the constructor picks the filter chain,
 * the DAO (delta or full, by context.isIncremental) and an optional collector. next then runs each
 * non-null value through the filter and afterwards the collector before returning it.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.collector.StatisticsCollector;
import com.fenvovel.onboard.index.address.v2.filter.DataFilterChain;

public abstract class TgModelDataIterator<T> implements DataIterator<T> {

    protected IndexingContext context;
    protected TgModelDao<T> dao;
    protected DataFilterChain<T> filter;
    protected StatisticsCollector<T> collector;

    /**
     * The overridable getters run here, before subclass field initializers, so overrides may use
     * context but not the subclass's own fields.
     */
    public TgModelDataIterator(IndexingContext context) {
        this.context = context;
        filter = getFilter();
        dao = getViewDao();
        collector = getCollector();
    }

    @Override
    public T next() {
        // A null value, which AdminCenterDataIterator treats as the end of its main source, skips
        // the filter and collector and is returned as is.
        T nextT = getNextValue();
        doFilter(nextT);
        doCollector(nextT);
        return nextT;
    }

    public T getNextValue(){
        return dao.next();
    }

    private void doFilter(T nextT) {
        if(filter != null && nextT != null)
            filter.updateInputValue(nextT, context);
    }

    private void doCollector(T nextT) {
        if(collector != null && nextT != null)
            collector.collect(nextT);
    }

    public void close(){
        dao.close();
    }

    private TgModelDao<T> getViewDao(){
        if(context.isIncremental()){
            return getDeltaDao();
        }

        return getDao();
    }

    public abstract TgModelDao<T> getDao();
    public abstract TgModelDao<T> getDeltaDao();
    public abstract DataFilterChain<T> getFilter();

    public StatisticsCollector getCollector(){
        return null;
    }
}
