package plugin.crashlytics;

/**
 * A Lua error reported to Crashlytics with its JSON details.
 */
public class LuaError extends Exception {
	public LuaError(String message, String json) {
		// The JSON goes on its own line after the message, so the report shows both.
		super(message + "\n" + json);
	}
}
