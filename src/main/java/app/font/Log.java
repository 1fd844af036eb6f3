/*
 * Writes log messages to standard output; logIf prints only when its condition holds.
 */
package app.font;

public class Log {
   public static int logLevel;

   public static void log(String message) {
      System.out.println(message);
   }

   public static void logBytes(String message, byte[] bytes) {
   }

   public static void logTrace(String message) {
   }

   public static boolean logIf(boolean condition, String message) {
      if(condition) {
         System.out.println(message);
      }

      // Returns the condition so a call can sit inside an if test.
      return condition;
   }
}
