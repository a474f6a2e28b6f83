/*
 * Reads stored user action rows through the action DAO that DaoFactory supplies, and turns them
 * into v4 Entity objects. Each getRecentSearches overload and getAdminRecentSearches differs only
 * in which DAO query it calls and which filters it passes on. All of them hand their rows to
 * convertEntityRecord, which rebuilds identity, address, coordinates and categories for each row.
 * The delete and insert methods pass straight through to the same DAO, so later reads return
 * whatever those writes leave behind.
 */
package com.fenvovel.search.user.insight.recent;

import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Street;
import com.fenvovel.entity.service.model.v4.AddressType;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityAddress;
import com.fenvovel.entity.service.model.v4.EntityPlace;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.search.user.insight.data.db.dal.DaoFactory;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecentSearchService {
    /**
     * deleteAllActions.
     * @throws SQLException
     */
    public void deleteAllActions()
        throws SQLException {
        // The no-argument form clears actions for every user, not just one; the overload below
        // narrows this to a single userId.
        DaoFactory.getInstance().getActionDao().cleanAllActionTable();
    }

    /**
     * deleteAllActions.
     * @param userId
     * @throws SQLException
     */
    public void deleteAllActions(String userId)
        throws SQLException {
        DaoFactory.getInstance().getActionDao().cleanAllActionTable(userId);
    }

    /**
     * insert action.
     * @param er
     * @throws SQLException
     */
    public void insertAction(EntityRecord er)
        throws SQLException {
        DaoFactory.getInstance().getActionDao().insertAction(er);
    }

    /**
     * @param userId
     * @return
     * @throws SQLException
     */
    public List<Entity> getRecentSearches(String userId)
        throws SQLException {
        // Unfiltered by action name or time bucket; the overloads below add those filters through
        // getSearchesForUser.
        List<EntityRecord> relatedSearches = DaoFactory.getInstance().getActionDao().getSearches(userId);
        return convertEntityRecord(relatedSearches);
    }

    public List<Entity> getRecentSearches(String userId, String actionName)
        throws SQLException {
        List<EntityRecord> relatedSearches = DaoFactory.getInstance().getActionDao().getSearchesForUser(userId,
            actionName);
        return convertEntityRecord(relatedSearches);
    }

    public List<Entity> getRecentSearches(String userId, String actionName, String timeBucket)
        throws SQLException {
        List<EntityRecord> relatedSearches = DaoFactory.getInstance().getActionDao().getSearchesForUser(userId,
            actionName, timeBucket);
        return convertEntityRecord(relatedSearches);
    }

    /**
     * All seven filter strings, including the time range in seconds, the locale and toReturn, are
     * passed to the DAO unchanged.
     */
    public List<Entity> getAdminRecentSearches(String userId, String actionName, String timeBucket,
        String startTimestampSeconds, String endTimestampSeconds, String locale, String toReturn)
        throws SQLException {
        List<EntityRecord> relatedSearches = DaoFactory.getInstance().getActionDao().getAdminSearchesForUser(userId,
            actionName, timeBucket, startTimestampSeconds, endTimestampSeconds, locale, toReturn);
        return convertEntityRecord(relatedSearches);
    }

    /**
     * Builds one Entity per record and keeps the DAO's row order, so callers see rows in the order
     * the query returned them. An empty input list gives an empty result.
     */
    private List<Entity> convertEntityRecord(List<EntityRecord> relatedSearches) {
        List<Entity> entityList = new ArrayList<Entity>();
        for (int i = 0; i < relatedSearches.size(); i++) {
            EntityRecord er = relatedSearches.get(i);
            String id = er.getEntityId();
            String name = er.getEntityName();
            String type = er.getEntityType();
            String addressStr = er.getEntityAddress();
            Double lat = er.getEntityLat();
            Double lon = er.getEntityLon();
            String entityCity = er.getEntityCity();
            String entityCounty = er.getEntityCounty();
            String entityState = er.getEntityState();
            String entityCountry = er.getEntityCountry();
            String entityLocality = er.getEntityLocality();
            String entityPostalCode = er.getEntityPostalCode();
            String entityHouseNumber = er.getEntityHouseNumber();
            String entityStreet = er.getEntityStreet();
            String xstreet = er.getEntityXStreet();
            String categories = er.getCategories();
            String addrType = er.getAddressType();

            // The Address, GeoPoint and both Street objects are built for every row, but the
            // Address is attached only for places. The same GeoPoint and Street instances are also
            // reused in the address branch, so the two views share them.
            Address placeAddress = new Address();
            placeAddress.setFormattedAddress(addressStr);
            GeoPoint gp = new GeoPoint();
            gp.setLatitude(lat);
            gp.setLongitude(lon);
            placeAddress.setGeoCoordinates(gp);
            placeAddress.setCity(entityCity);
            placeAddress.setCounty(entityCounty);
            placeAddress.setState(entityState);

            placeAddress.setCountry(entityCountry);
            placeAddress.setLocality(entityLocality);
            placeAddress.setPostalCode(entityPostalCode);
            placeAddress.setHouseNumber(entityHouseNumber);
            Street street = new Street();
            street.setFormattedName(entityStreet);
            placeAddress.setStreet(street);
            Street crossStreeet = new Street();
            crossStreeet.setFormattedName(xstreet);
            placeAddress.setCrossStreet(crossStreeet);
            Entity entity = new Entity();
            entity.setId(id);
            // EntityType.valueOf needs the stored type string to match an enum constant name
            // exactly, case included, or it throws IllegalArgumentException. A type other than
            // "place" or "address" yields an Entity that carries only its id and type.
            entity.setType(EntityType.valueOf(type));
            if (type.equals("place")) {
                entity.setPlace(new EntityPlace());
                entity.getPlace().setName(name);
                entity.getPlace().addAddress(placeAddress);

                List<Category> cats = new ArrayList<Category>();
                // The comma-separated category ids become Category objects with an empty second
                // argument. For example, "a,b" gives two categories; "a,,b" gives three with an
                // empty middle id; "a,b," gives two, because String.split drops trailing empty
                // strings.
                String[] catStr = categories.split(",");
                for (String categoryId : catStr) {
                    cats.add(new Category(categoryId, ""));
                }
                entity.getPlace().setCategory(cats);

            } else if (type.equals("address")) {
                // The address branch copies the same row fields into an EntityAddress. It also
                // adds an AddressType, which must likewise match an enum constant name exactly.
                EntityAddress address = new EntityAddress();
                address.setFormattedAddress(addressStr);
                address.setGeoCoordinates(gp);
                address.setCity(entityCity);
                address.setCounty(entityCounty);
                address.setState(entityState);

                address.setCountry(entityCountry);
                address.setLocality(entityLocality);
                address.setPostalCode(entityPostalCode);
                address.setHouseNumber(entityHouseNumber);
                address.setStreet(street);
                address.setCrossStreet(crossStreeet);
                address.setAddressType(AddressType.valueOf(addrType));

                entity.setAddress(address);
            }
            entityList.add(entity);
        }
        return entityList;
    }

    private String correctString(String pre) {
        String tmp = null;
        if (pre != null) {
            tmp = pre.replaceAll("'", "''");
        }
        return tmp;
    }
}
