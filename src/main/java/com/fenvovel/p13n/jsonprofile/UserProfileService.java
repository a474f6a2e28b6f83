/*
 * Reads all actions through the ActionDao shared by DaoFactory, so DaoFactory.init must already
 * have run, since getActionDao returns null before that.
 */
package com.fenvovel.p13n.jsonprofile;

import com.fenvovel.p13n.data.db.dal.ActionDao;
import com.fenvovel.p13n.data.db.dal.DaoFactory;
import com.fenvovel.p13n.data.db.model.ActionDo;

import java.sql.SQLException;
import java.util.List;

public class UserProfileService {

  /**
   * get all the actions
   * 
   * @return
   * @throws SQLException
   */
  public List<ActionDo> getActions() throws SQLException {

    ActionDao actionDao = DaoFactory.getInstance().getActionDao();

    return actionDao.getActions();
  }
}
