/*
 * Turns an ordered queue of source records into an ordered queue of document batches, using
 * builderPoolSize tasks that all poll one shared source queue and add to one shared target queue.
 * Each task builds a record's documents with its own DocBuilder and queues them under the record's
 * ordinal, passing on the record's last flag. For a non-incremental ADMIN area the tasks share a
 * map of whether each country of the area has produced a country-type document. If a country still
 * has none when the last record arrives, that task holds back the last flag and then adds
 * generated country documents at the next ordinal, flagged last. transform starts the tasks and
 * shuts the pool down, so awaitTermination and isFinished follow those tasks.
 */
package com.fenvovel.onboard.index.address.v2.stage;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.task.ExceptionSignal;
import com.fenvovel.onboard.index.address.task.NoMoreSignal;
import com.fenvovel.onboard.index.address.task.OrderedObject;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.CountryGeoHashContainer;
import com.fenvovel.onboard.index.address.v2.doc.DocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.DocBuilderFactory;
import com.fenvovel.onboard.index.address.v2.util.OrderedQueue;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BuildStage<D> implements Stage<OrderedQueue<D>, OrderedQueue<List<UnifiedInputDocument>>> {
    private Logger logger = Logger.getLogger(getClass());
    private ExecutorService builderPool;
    private IndexingContext context;
    private int builderPoolSize;

    public BuildStage(int builderPoolSize, IndexingContext context) {
        // The pool has exactly as many threads as transform submits tasks, so every builder task
        // runs at once.
        this.builderPool = Executors.newFixedThreadPool(builderPoolSize);
        this.context = context;
        this.builderPoolSize = builderPoolSize;
    }

    @Override
    public OrderedQueue<List<UnifiedInputDocument>> transform(OrderedQueue<D> source) {
        OrderedQueue<List<UnifiedInputDocument>> targetQue = new OrderedQueue(builderPoolSize);
        // Created for each transform call and shared by all its tasks, so country coverage is
        // pooled across every batch any task builds.
        ConcurrentHashMap<IndexCountry, Boolean> hasCountryMap = new ConcurrentHashMap();
        for (int i = 0; i < builderPoolSize; i++) {
            builderPool.execute(
                    createBuilderTask(source, targetQue, context, hasCountryMap));
        }
        // shutdown lets the submitted tasks run to the end but rejects new work, so a second
        // transform on the same instance would be refused by the executor.
        builderPool.shutdown();

        // Returned while the tasks are still running; the next stage polls it concurrently.
        return targetQue;
    }

    private Runnable createBuilderTask(OrderedQueue<D> source, OrderedQueue<List<UnifiedInputDocument>> target, IndexingContext context, ConcurrentHashMap<IndexCountry, Boolean> hasCountryMap) {
        return new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(context.getArea().getLayer().name() + "-" + context.getArea().getIndexPath() + "-" + Thread.currentThread().getName() + "-BUILDER");
                logger.info("start building docs ...");
                int processed = 0;
                long time = System.currentTimeMillis();
                // Stays 0 unless this task received the last record and held back its flag; it
                // then holds that record's ordinal.
                int ordinal = 0;
                // Each task obtains its own builder from the factory for the shared context.
                DocBuilder builder = DocBuilderFactory.getInstance().getDocBuilder(context);
                try {
                    OrderedObject<D> object;
                    while ((object = source.poll()) != null) {
                        // A wrapper with no value means nothing is ready yet. Wait 50 ms and poll
                        // again; an interrupt restores the flag and stops polling.
                        if (object.getValue() == null) {
                            try {
                                Thread.sleep(50);
                                continue;
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        List<UnifiedInputDocument> outputDocs = builder.build(object.getValue(), context);
                        // A record the builder does not index (null) is passed on as no documents.
                        if (outputDocs == null) {
                            outputDocs = new ArrayList<>();
                        }

                        // Coverage is updated before the last-flag check below, so the final
                        // record's own documents count toward it.
                        this.hasCountryDoc(outputDocs, hasCountryMap);

                        OrderedObject<List<UnifiedInputDocument>> newObject =
                                new OrderedObject(outputDocs, object.getOrdinal());
                        // keep the stream open when fake country docs still have to follow
                        if (object.isLast() && needAddFackDoc(hasCountryMap)) {
                            newObject.setLast(false);
                            // The generated batch goes one past this, e.g. a last record at
                            // ordinal 120 puts the country documents at 121.
                            ordinal = object.getOrdinal();
                        } else {
                            newObject.setLast(object.isLast());
                        }
                        target.add(newObject);
                        processed++;
                        // The count is per task, so each task logs on its own every 5000 records.
                        if (processed % 5000 == 0) {
                            logger.info("processed " + processed + " records from read stage, it spends " + (System.currentTimeMillis() - time) + "ms");
                        }
                    }

                    // Runs after the source is drained, only in the task that withheld the last
                    // flag: the others' ordinal is still 0, and a batch at ordinal 1 would stall
                    // the ordered queue.
                    if (ordinal > 0) {
                        this.addFakeCountryDocument(hasCountryMap, ordinal);
                    }
                } catch (Exception e) {
                    // The finally block still runs afterwards, so a failing task closes the target
                    // first with ExceptionSignal and then with NoMoreSignal.
                    target.close(new ExceptionSignal());
                    e.printStackTrace();
                } finally {
                    logger.info("totally processed " + processed + " records from read stage, it spends " + (System.currentTimeMillis() - time) + "ms");
                    // Every task closes the target here once, so the queue receives
                    // builderPoolSize NoMoreSignal closes.
                    target.close(new NoMoreSignal());
                }
            }

            // Returns true if any country is still false; an empty map, as in incremental or
            // non-ADMIN runs, gives false, so no flag is held back.
            private boolean needAddFackDoc(ConcurrentHashMap<IndexCountry, Boolean> countryMap) {
                for (Entry<IndexCountry, Boolean> entry : countryMap.entrySet()) {
                    if (!entry.getValue()) {
                        return true;
                    }
                }
                return false;
            }

            // Records only non-incremental ADMIN areas; otherwise it returns early and the map
            // stays empty.
            private void hasCountryDoc(List<UnifiedInputDocument> documents, ConcurrentHashMap<IndexCountry, Boolean> hasCountryMap) {
                if (context.isIncremental()) {
                    return;
                }

                IndexArea indexArea = context.getArea();
                if (!IndexLayer.ADMIN.equals(indexArea.getLayer())) {
                    return;
                }

                List<IndexCountry> countryList = indexArea.getIndexCountryList();
                for (IndexCountry country : countryList) {
                    boolean hasCountryDoc = false;
                    for (UnifiedInputDocument doc : documents) {
                        // Only the first value of the type and country fields is examined, and a
                        // document missing either field is skipped.
                        Object[] arrType = doc.getValues(AddressSchema.STR_INDEXED_TYPE.getField());
                        Object[] arrCountryCode = doc.getValues(AddressSchema.STR_INDEXED_COUNTRY.getField());
                        if ((null != arrType && arrType.length > 0) && (null != arrCountryCode && arrCountryCode.length > 0)) {
                            String type = (String) arrType[0];
                            String countryCode = (String) arrCountryCode[0];
                            // The type must match exactly, while the country code is compared with
                            // the ISO2 name case-insensitively.
                            if (type.equals(AddressSchema.STR_TYPE_COUNTRY.getField()) && countryCode.equalsIgnoreCase(country.getCountry().getIso2Name())) {
                                hasCountryDoc = true;
                                break;
                            }
                        }
                    }

                    // merge with logical OR means a country only moves from false to true: batch A
                    // without its document inserts false, batch B with it sets true, and a later
                    // batch C without it leaves true.
                    hasCountryMap.merge(country, hasCountryDoc, Boolean::logicalOr);
                }
            }

            private void addFakeCountryDocument(ConcurrentHashMap<IndexCountry, Boolean> hasCountryMap, int maxOrdinal) {
                if (hasCountryMap.isEmpty()) {
                    return;
                }

                List<UnifiedInputDocument> outputDocs = new ArrayList();
                Iterator<Entry<IndexCountry, Boolean>> keys = hasCountryMap.entrySet().iterator();

                while (keys.hasNext()) {
                    Entry<IndexCountry, Boolean> entry = keys.next();
                    if (!entry.getValue()) {
                        UnifiedInputDocument fakeDoc = new UnifiedInputDocument();
                        ACCountry country = entry.getKey().getCountry();
                        // Lower-cased with Locale.ROOT so the id does not depend on the JVM's
                        // default locale.
                        fakeDoc.addField(AddressSchema.STR_INDEXED_ID.getField(), country.getIso2Name().toLowerCase(Locale.ROOT));
                        fakeDoc.addField(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_COUNTRY.getField());
                        // Falls back to InformationCacher when the container returns null or an
                        // empty set.
                        Set<String> geoHash = CountryGeoHashContainer.getGeoHash(country);
                        if (CollectionUtils.isEmpty(geoHash)) {
                            geoHash = InformationCacher.getAllGeohash(country);
                        }

                        if (CollectionUtils.isNotEmpty(geoHash)) {
                            // Geohashes are joined with single spaces; the field is left out when
                            // neither source has any.
                            fakeDoc.addField(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), StringUtils.join(geoHash, " "));
                        }

                        // Unlike the id, the country field keeps the ISO2 name's original case,
                        // which the case-insensitive check in hasCountryDoc accepts.
                        fakeDoc.addField(AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name());
                        outputDocs.add(fakeDoc);
                    }
                }

                // Queued even when every country has its document by now (it may be empty): it
                // carries the last flag that was withheld from the final real batch.
                OrderedObject<List<UnifiedInputDocument>> newObject =
                        new OrderedObject(outputDocs, maxOrdinal + 1);
                newObject.setLast(true);
                target.add(newObject);
            }
        };
    }

    @Override
    public void awaitTermination() throws InterruptedException {
        // The boolean result is ignored, so this returns after 24 hours even if tasks are still
        // running.
        builderPool.awaitTermination(24, TimeUnit.HOURS);
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks; a builder task interrupted while sleeping stops
        // polling. Because the field is nulled, awaitTermination must not be called after close.
        builderPool.shutdownNow();
        builderPool = null;
    }

    @Override
    public boolean isFinished() {
        // A closed stage counts as finished.
        return builderPool == null || builderPool.isTerminated();
    }
}
