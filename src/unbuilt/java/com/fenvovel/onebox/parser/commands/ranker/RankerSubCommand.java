/*
 * Common abstract parent for the ranker steps; it adds only an empty constructor.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onebox.parser.commands.AbstractParserCommand;

public abstract class RankerSubCommand extends AbstractParserCommand {


	public RankerSubCommand() {

	}

}
