/*
 * Validates and stores user actions on entities through a UserInsightService given at
 * construction. A caller checks a request with acceptParameters before calling storeAction.
 * storeAction builds an EntityRecord from the request, the current time and the entity details
 * filled in by ActionStoreHelper, then inserts it.
 */
package com.fenvovel.entity.bindings.android.embedded.action;

import com.fenvovel.entity.bindings.android.embedded.action.helper.ActionStoreHelper;
import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;
import com.fenvovel.entity.bindings.android.embedded.util.LocaleUtil;
import com.fenvovel.entity.bindings.android.embedded.util.RequestValidationUtil;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityActionReportingRequest;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.search.user.insight.UserInsightService;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * the utility class for embedded action storing
 *
 */
public class ActionStoring
{
	UserInsightService userInsightService = null;


	public ActionStoring(UserInsightService userInsightService)
	{
		super();
		this.userInsightService = userInsightService;
	}


	public void acceptParameters(EntityActionReportingRequest request) throws EntityInvalidRequestException
	{
		// The three mandatory values are checked in this order: entity id, action name, action
		// time.
		RequestValidationUtil.validateMandatoryParameter(ActionParams.PARAM_ENTITY_ID, request.getEntityId());
		RequestValidationUtil.validateMandatoryParameter(ActionParams.PARAM_ACTION_NAME, request.getEventName());
		RequestValidationUtil.validateMandatoryParameter(ActionParams.PARAM_ACTION_TIME, request.getEventTime());
	}


	public void storeAction(EntityActionReportingRequest request, Entity entityInfo)
	{
		try
		{
			EntityRecord actionDo = new EntityRecord();

			actionDo.setUserId(request.getUserId());
			actionDo.setActionName(request.getEventName());
			actionDo.setEntityId(request.getEntityId());

			String localeStr = request.getLocale();
			// Only the language part of the locale is stored; a request without one stores none.
			Locale locale = LocaleUtil.getLocale(localeStr);
			String language = locale == null ? null : locale.getLanguage();
			actionDo.setLanguage(language);

			// The stored action time is the moment of storing, formatted with the ActionParams
			// pattern in the default time zone; the request's own event time is not used here.
			DateFormat dateFormat = new SimpleDateFormat(ActionParams.DATE_FORMAT);
			Date date = new Date();

			actionDo.setActionTime(dateFormat.format(date));

			// Fills the type, name, categories and address fields from the entity; a null entity
			// leaves them all unset.
			ActionStoreHelper.populateActionEntityInfo(actionDo, entityInfo);

			this.userInsightService.insertAction(actionDo);

		} catch (SearchFlowException e)
		{
			// Failures from the helper or the insert are printed and swallowed, so storeAction
			// returns normally.
			e.printStackTrace();
		}
	}
}
