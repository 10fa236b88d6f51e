package com.tortelor.stwidgets.Helpers;

import android.content.Context;

import com.tortelor.stwidgets.model.Command;
import com.tortelor.stwidgets.model.Thing;

import java.util.ArrayList;
import java.util.List;

/**
 * A static class for fetching a command's remote ids
 * from the database when they are not supplied explicitly.
 */
public class RemoteIdFiller {
	/**
	 * The filler function looks up the ID commands.
	 * If it is not null and not empty it returns the
	 * command as supplied.
	 * @param context Android context
	 * @param thing the SmartThings Thing associated with the command
	 * @param command to be searched for ids when there are no arguments
	 * @return the command with arguments set to the one from the db.
	 */
	public static Command fillIds( Context context, Thing thing, Command command) {
		// If the IDs are already present simply return the command immediately
		if(command.arguments != null && command.arguments.length > 0)
			return command;
		// Ids are only loaded when the command has no arguments. The command is changed in place
		// and the same object is returned.
		List<String> arguments = loadIds(context, thing, command.name);
		command.arguments = arguments.toArray(new String[arguments.size()]);
		return command;
	}

	private static List<String> loadIds (Context context, Thing thing, String fieldName) {
		List<String> arguments = new ArrayList<String>();
		// The database is opened and closed for each lookup.
		SubscriptionDatabase subDb = new SubscriptionDatabase(context);
		subDb.open();
		arguments = subDb.getCommandArguments(thing, fieldName);
		subDb.close();
		return arguments;
	}

}
