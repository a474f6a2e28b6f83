/*
 * Reads and maintains a user's recorded search actions through the action DAO, and converts the
 * stored records into the entity service model. Every method fetches the DAO afresh from the
 * DaoFactory singleton, so the class holds no state and calls can come in any order. SQLExceptions
 * from the DAO reach the caller unhandled. Reads pass through convertEntityRecord, which builds an
 * Address for each record and attaches place or address details according to the record's entity
 * type.
 */
package com.fenvovel.search.user.insight.recent;

import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Street;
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
     * Calls the DAO's table-clearing method with no user filter.
     */
    public void deleteAllActions() throws SQLException {
        DaoFactory.getInstance().getActionDao().cleanAllActionTable();
    }

    /**
     * Same clearing call, narrowed by the given user id.
     */
    public void deleteAllActions(String userId) throws SQLException {
        DaoFactory.getInstance().getActionDao().cleanAllActionTable(userId);
    }


    /**
     * Stores the record as given; no field is checked or changed here.
     */
    public void insertAction(EntityRecord entityRecord1) throws SQLException {
        DaoFactory.getInstance().getActionDao().insertAction(entityRecord1);
    }

    public List<Entity> getRecentSearches(String userId) throws SQLException {
        return convertEntityRecord(DaoFactory.getInstance().getActionDao().getSearches(userId));
    }

    /**
     * order and language are handed to the DAO unchanged; how they shape the query is decided
     * there.
     */
    public List<Entity> getRecentSearches(String userId, String order) throws SQLException {
        return convertEntityRecord(DaoFactory.getInstance().getActionDao().getSearchesForUser(userId, order));
    }

    public List<Entity> getRecentSearches(String userId, String order, String language) throws SQLException {
        return convertEntityRecord(DaoFactory.getInstance().getActionDao().getSearchesForUser(userId, order, language));
    }

    /**
     * Builds exactly one Entity per record, in input order, so the result has the same size as the
     * DAO list.
     */
    private List<Entity> convertEntityRecord(List<EntityRecord> ras) {

        List<Entity> res = new ArrayList<>();

        for (int i = 0; i < ras.size(); i++) {

            EntityRecord entityRecord = ras.get(i);

            String entityId = entityRecord.getEntityId();
            String entityName = entityRecord.getEntityName();

            String entityType = entityRecord.getEntityType();
            String entityAddress = entityRecord.getEntityAddress();

            Double entityLat = entityRecord.getEntityLat();

            Double entityLon = entityRecord.getEntityLon();

            String entityCity = entityRecord.getEntityCity();

            String entityState = entityRecord.getEntityState();

            String entityCountry = entityRecord.getEntityCountry();

            String entityLocality = entityRecord.getEntityLocality();

            String entityPostalCode = entityRecord.getEntityPostalCode();

            String entityHouseNumber = entityRecord.getEntityHouseNumber();

            String entityStreet = entityRecord.getEntityStreet();

            String entityXStreet = entityRecord.getEntityXStreet();

            String categories = entityRecord.getCategories();

            // Address
            Address address = new Address();
            // The Address is assembled for every record, but only place entities receive it.
            address.setFormattedAddress(entityAddress);
            GeoPoint geoPoint = new GeoPoint();
            geoPoint.setLatitude(entityLat);
            geoPoint.setLongitude(entityLon);
            address.setGeoCoordinates(geoPoint);
            address.setCity(entityCity);
            address.setState(entityState);
            address.setCountry(entityCountry);
            address.setLocality(entityLocality);
            address.setPostalCode(entityPostalCode);
            address.setHouseNumber(entityHouseNumber);
            Street street = new Street();
            street.setFormattedName(entityStreet);
            address.setStreet(street);
            Street xStreet = new Street();
            xStreet.setFormattedName(entityXStreet);
            address.setCrossStreet(xStreet);

            // Create entity
            Entity entity = new Entity();
            entity.setId(entityId);
            // The raw type text sets the entity type and, compared case-sensitively, also picks
            // the branch below. Other types get only an id and a type.
            entity.setType(EntityType.valueOf(entityType));
            if (entityType.equals("place")) {
                entity.setPlace(new EntityPlace());
                entity.getPlace().setName(entityName);
                entity.getPlace().addAddress(address);
                List<Category> categoryList = new ArrayList<>();
                // String.split drops trailing empty tokens, so "5,7," yields "5" and "7", while
                // "5,,7" still yields an empty middle category. Each Category gets an empty second
                // constructor argument.
                String[] split = categories.split(",");
                for (String s : split) {
                    categoryList.add(new Category(s, ""));
                }
                entity.getPlace().setCategory(categoryList);
            } else if (entityType.equals("address")) {
                // Reuses the GeoPoint and Street objects built above rather than copies, so they
                // are shared with that Address.
                EntityAddress entityAddress1 = new EntityAddress();
                entityAddress1.setFormattedAddress(entityAddress);
                entityAddress1.setGeoCoordinates(geoPoint);
                entityAddress1.setCity(entityCity);
                entityAddress1.setState(entityState);
                entityAddress1.setCountry(entityCountry);
                entityAddress1.setLocality(entityLocality);
                entityAddress1.setPostalCode(entityPostalCode);
                entityAddress1.setHouseNumber(entityHouseNumber);
                entityAddress1.setStreet(street);
                entityAddress1.setCrossStreet(xStreet);

                entity.setAddress(entityAddress1);
            }

            res.add(entity);
        }

        return res;
    }

    /**
     * Doubles each single quote, as SQL string literals require: "it's" becomes "it''s", and null
     * stays null.
     */
    private String correctString(String s) {
        if (s != null) {
            return s.replaceAll("'", "''");
        } else {
            return null;
        }
    }

}
