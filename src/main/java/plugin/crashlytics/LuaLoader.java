/*
 * Exposes crash-reporting calls to Lua: when the module is required, invoke registers eleven named
 * functions under the module name. Most of them read their arguments from the Lua stack, forward
 * them to the static Crashlytics API and return no values to Lua. The functions share no state:
 * they record log lines, custom keys and user details, report a non-fatal error, or deliberately
 * end the process as a test.
 */
package plugin.crashlytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction
{

  public int invoke(LuaState L)
  {
    // Order in this array does not matter; Lua reaches each function by the name its getName
    // returns, so logFunction becomes <module>.log.
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
    {
      new logFunction(),
      new setStringFunction(),
      new setBoolFunction(),
      new setFloatFunction(),
      new setIntFunction(),
      new setUserIdentifierFunction(),
      new setUserNameFunction(),
      new setUserEmailFunction(),
      new logLuaExceptionFunction(),
      new crashFunction(),
      new crashWithExceptionFunction(),
    };

    // Argument 1 is the module name passed by require, so the table is registered under whatever
    // name the script used.
    String libName = L.toString( 1 );
    L.register( libName, luaFunctions );

    // register leaves the new function table on the stack; returning 1 hands that table back to
    // require.
    return 1;
  }

  private class logFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "log";
    }

    @Override
    public int invoke(LuaState L)
    {
      // checkString raises a Lua error when argument 1 is missing or not convertible to a string,
      // so nothing is logged in that case.
      String str = L.checkString(1);
      // Priority DEBUG and tag Corona are fixed here; scripts supply only the message text.
      Crashlytics.log(Log.DEBUG, "Corona", str);
      return 0;
    }
  }

  private class setStringFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setString";
    }

    @Override
    public int invoke(LuaState L) {
      // Key and value are both required; a later call with the same key replaces the stored value.
      String key = L.checkString(1);
      String value = L.checkString(2);
      Crashlytics.setString(key, value);
      return 0;
    }
  }

  private class setBoolFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setBool";
    }

    @Override
    public int invoke(LuaState L) {
      String key = L.checkString(1);
      boolean value = L.checkBoolean(2);
      Crashlytics.setBool(key, value);
      return 0;
    }
  }

  private class setFloatFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setFloat";
    }

    @Override
    public int invoke(LuaState L) {
      String key = L.checkString(1);
      // Lua numbers arrive as double, and the cast keeps only about seven significant digits, e.g.
      // 0.1 is stored as 0.100000001.
      float value = (float) L.checkNumber(2);
      Crashlytics.setFloat(key, value);
      return 0;
    }
  }

  private class setIntFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setInt";
    }

    @Override
    public int invoke(LuaState L) {
      String key = L.checkString(1);
      // checkInteger converts the Lua number to an int and raises a Lua error for a non-numeric
      // argument.
      int value = L.checkInteger(2);
      Crashlytics.setInt(key, value);
      return 0;
    }
  }

  private class setUserIdentifierFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setUserIdentifier";
    }

    @Override
    public int invoke(LuaState L) {
      // Each of the user setters takes exactly one string, which is attached to later reports.
      String id = L.checkString(1);
      Crashlytics.setUserIdentifier(id);
      return 0;
    }
  }

  private class setUserNameFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setUserName";
    }

    @Override
    public int invoke(LuaState L) {
      String name = L.checkString(1);
      Crashlytics.setUserName(name);
      return 0;
    }
  }

  private class setUserEmailFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "setUserEmail";
    }

    @Override
    public int invoke(LuaState L) {
      String mail = L.checkString(1);
      Crashlytics.setUserEmail(mail);
      return 0;
    }
  }

  private class logLuaExceptionFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "logLuaException";
    }

    @Override
    public int invoke(LuaState L) {
      String message = L.checkString(1);
      String json = L.checkString(2);
      // Message and json are both required strings; wrapping them in a LuaError lets the Lua
      // failure be sent as a non-fatal report while the app keeps running.
      Crashlytics.logException(new LuaError(message, json));
      return 0;
    }
  }

  private class crashFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "crash";
    }

    @Override
    public int invoke(LuaState L) {
      // The library's built-in test crash; if it works, control does not come back, so return 0
      // only satisfies the signature.
      Crashlytics.getInstance().crash();
      return 0;
    }
  }

  private class crashWithExceptionFunction implements NamedJavaFunction {
    @Override
    public String getName() {
      return "crashWithException";
    }

    @Override
    public int invoke(LuaState L) {
      // Always throws, so this function never returns a value to Lua; the message marks the
      // failure as a deliberate test.
      throw new RuntimeException("TPNCrashlytics : forced test crash with uncaught exception.");
    }
  }
}
