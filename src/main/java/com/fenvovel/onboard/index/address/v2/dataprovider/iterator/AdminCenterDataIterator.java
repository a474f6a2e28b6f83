/*
 * Reads admin centers in two phases: first from the admin center view (the delta view when the
 * context is incremental), then, once that source returns null, from a hierarchy combination view
 * chosen the same way. Since next in TgModelDataIterator calls getNextValue, rows from both phases
 * pass through the same license and config filter chain. The switch is tracked by the combination
 * DAO field and hasHierarchyCombination, and close reads the field to decide which source to
 * release.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminCenterViewDao;
import com.fenvovel.onboard.db.dao.impl.view.TgHierarchyCombinationViewDao;
import com.fenvovel.onboard.db.dao.impl.view.delta.TgAdminCenterDeltaViewDao;
import com.fenvovel.onboard.db.dao.impl.view.delta.TgHierarchyCombinationDeltaViewDao;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.filter.ConfigDataFilter;
import com.fenvovel.onboard.index.address.v2.filter.DataFilterChain;
import com.fenvovel.onboard.index.address.v2.filter.LicenseDataFilter;

import org.apache.log4j.Logger;

public class AdminCenterDataIterator extends TgModelDataIterator<TgAdminCenter> {

    private static final Logger logger = Logger.getLogger(AdminCenterDataIterator.class);

    private TgHierarchyCombinationViewDao hierarchyCombinationDao;
    /**
     * Set only after a combination DAO has been obtained; from then on the main DAO is no longer
     * read.
     */
    private boolean hasHierarchyCombination = false;

    public AdminCenterDataIterator(IndexingContext context) {
        super(context);
    }

    @Override
    public TgAdminCenter getNextValue(){
        TgAdminCenter center;
        if(hasHierarchyCombination){
            try {
                center = hierarchyCombinationDao.next();
            } catch (Throwable e) {
                // Any throwable, Errors included, is wrapped with the context text so the failing
                // area shows in the message.
                throw new RuntimeException("Failed reading admin hierarchy combination for " + context.toString(), e);
            }
        }else{
            center = super.getNextValue();
            if(center == null && hierarchyCombinationDao == null){
                super.close();
                // If no combination source exists, the null from the main DAO is returned, ending
                // the iteration.
                hierarchyCombinationDao = getHierarchyCombinationViewDao();
                if(hierarchyCombinationDao != null){
                    hasHierarchyCombination = true;
                    center = this.hierarchyCombinationDao.next();
                }
            }
        }
        return center;
    }

    @Override
    public TgModelDao<TgAdminCenter> getDao() {
        return new TgAdminCenterViewDao(context);
    }

    @Override
    public TgModelDao<TgAdminCenter> getDeltaDao() {
        return new TgAdminCenterDeltaViewDao(context);
    }

    @Override
    public DataFilterChain<TgAdminCenter> getFilter(){
        DataFilterChain<TgAdminCenter> chain = new DataFilterChain();
        chain.addFilter(new LicenseDataFilter<TgAdminCenter>()).addFilter(new ConfigDataFilter<TgAdminCenter>());
        return chain;
    }

    private TgHierarchyCombinationViewDao getHierarchyCombinationViewDao() {
        if(context.isIncremental()){
            return getHierarchyCombinationDeltaDao();
        }

        return getHierarchyCombinationDao();
    }

    public TgHierarchyCombinationViewDao getHierarchyCombinationDao() {
        return new TgHierarchyCombinationViewDao(context);
    }

    public TgHierarchyCombinationViewDao getHierarchyCombinationDeltaDao() {
        return new TgHierarchyCombinationDeltaViewDao(context);
    }

    /**
     * Closes the combination source, or the main DAO if it has not yet run out in
     * getNextValue.
     */
    public void close(){
        if(this.hierarchyCombinationDao == null)
            super.close();
        else
            this.hierarchyCombinationDao.close();
    }
}
