package com.fenvovel.p13n.recentsearch;

import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityAddress;
import com.fenvovel.entity.service.model.v4.EntityPlace;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.p13n.data.db.dal.ActionDao;
import com.fenvovel.p13n.data.db.dal.DaoFactory;
import com.fenvovel.p13n.data.db.model.EntityDo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecentSearchesService {

  /**
   * Re-initializes the shared DaoFactory, so the most recently constructed service sets the
   * database path for every caller of the factory.
   */
  public RecentSearchesService(String dbpath) {
    // initialize the dao factory
    DaoFactory.getInstance().init(dbpath);
  }

	/**
	 * Get recent searches from database
	 * 
	 * @param startStr
	 *            start string to filter, null if you don't want to filter the
	 *            results
	 * @return recent searches
	 */
  public List<Entity> getRecentSearches(String startStr) throws SQLException {
    
    ActionDao actionDao = DaoFactory.getInstance().getActionDao();
    
    // Quotes are doubled before the filter reaches the query.
    return convertEntityDo(actionDao.getSearches(correctString(startStr)));
  }
  
  /**
   * Get recent search for a user
   * @param userid
   * @param startStr
   * @return
   * @throws SQLException
   */
  public List<Entity> getRecentSearches(String userid, String startStr) throws SQLException
  {
    ActionDao actionDao = DaoFactory.getInstance().getActionDao();
    
    return convertEntityDo(actionDao.getSearchesForUser(userid, correctString(startStr)));
  }
  
  /**
   * convert database rows to entity objects
   * @param entityDoList
   * @return
   */
  private List<Entity> convertEntityDo(List<EntityDo> entityDoList)
  {
    
    List<Entity> results = new ArrayList<Entity>();
    for ( int i = 0; i < entityDoList.size(); i ++ ) 
    {
      EntityDo entityDo = entityDoList.get(i);
      String id = entityDo.getEntityId();
      String name = entityDo.getEntityName();
      String type = entityDo.getEntityType();
      
      Entity entity = new Entity();
      entity.setId(id);
      // The raw type string goes straight to EntityType.valueOf and is compared again below to
      // decide where the name goes.
      entity.setType(EntityType.valueOf(type));
      // Only place and address keep the name; any other type yields an entity with id and type
      // alone.
      if ( type.equals("place"))
      {
        entity.setPlace(new EntityPlace());
        entity.getPlace().setName(name);
      }
      else if (type.equals("address"))
      {
        entity.setAddress(new EntityAddress());
        entity.getAddress().setFormattedAddress(name);
      }
      
      results.add(entity);
    }
    return results;
    
  }

  /**
   * Find and replace single quote in a search string
   * 
   * @param input
   * @return corrected string
   */
  private String correctString(String input) {
    // Null passes through unchanged and means no filter.
    if (input != null) {
      // find and replace one single quote to two single quote
      return input.replaceAll("'", "''");
    } else {
      return null;
    }
  }
  
}
