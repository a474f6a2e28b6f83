/*
 * Runs a fixed list of search-flow commands, each paired by position with a type; a subclass
 * decides for each pair whether that command runs.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;

import java.util.List;

public abstract class MultiConditionalCommand<REQ, CTX, RESP, TYPE> extends
		SearchFlowCommand<REQ, CTX, RESP> {
	// List for searchflowcommand
	private List<SearchFlowCommand<REQ, CTX, RESP>> commands;

	// List for different types of search
	private List<TYPE> types;

	public MultiConditionalCommand(
			List<SearchFlowCommand<REQ, CTX, RESP>> commands, List<TYPE> types) {
		// Both lists must be non-empty and equal in length because types.get(i) guards
		// commands.get(i); three commands with two types throws IllegalArgumentException.
		if (commands == null || commands.size() == 0 || types == null
				|| types.size() == 0 || commands.size() != types.size()) {
			throw new IllegalArgumentException();
		}
		this.commands = commands;
		this.types = types;
	}

	@Override
	protected void doExecute(RequestWrapper<REQ> requestWrapper,
			ContextWrapper<CTX> contextWrapper,
			ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {
		// Pairs run in list order, so any number of commands may fire, and each check sees context
		// changes made by earlier commands.
		for (int i = 0; i < commands.size(); i++) {
			if (executeCurrentCommand(requestWrapper, contextWrapper,
					responseWrapper, types.get(i))) {
				commands.get(i).execute(requestWrapper, contextWrapper,
						responseWrapper);
			}
		}
	}

	/**
	 * Return true to run the paired command; an exception thrown here stops the loop.
	 */
	protected abstract boolean executeCurrentCommand(
			RequestWrapper<REQ> requestWrapper,
			ContextWrapper<CTX> contextWrapper,
			ResponseWrapper<RESP> responseWrapper, TYPE type)
			throws SearchFlowException;
}
