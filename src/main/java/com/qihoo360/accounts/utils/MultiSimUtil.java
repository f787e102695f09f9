/*
 * Wraps an optional telephony library, reached only through reflection by class name on the
 * context's class loader, to find how many SIM cards the device has, whether a card slot is
 * usable, and to send an SMS through a chosen slot. init should run first: it calls the library's
 * two static init methods and, if any step throws, clears the shared static flag so isMultiSimCard
 * answers false without trying reflection. The other methods do not read that flag and repeat
 * their own lookups on every call. Reflective failures are swallowed, so callers see false or a
 * send that silently did not happen, while null arguments throw.
 */
package com.qihoo360.accounts.utils;

import android.app.PendingIntent;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MultiSimUtil {

    /**
     * Starts true, so isMultiSimCard tries reflection even if init was never called; only a failed
     * init turns it false, and nothing in this class sets it back.
     */
    private static boolean mMultiSimSupportJarLib = true;
    private static final String TAG = "ACCOUNT.MultiSimUtil";
    private static final boolean DEBUG = false;

    /**
     * Slot selector; in the reflective calls below SIM_1 becomes card index 0 and SIM_2 becomes
     * index 1.
     */
    public enum SimNo {
        SIM_1(),
        SIM_2()
    }

    /**
     * PlatformChecker.init runs before OperatorInterface.init; if the first throws, the second is
     * never attempted.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new RuntimeException("Invalid Parameters - Context is null!");
        }
        try {
            Class<?> clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.PlatformChecker");
            Method method = clazz.getMethod("init", new Class[] { Context.class });
            method.invoke(null, context);

            clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.OperatorInterface");
            method = clazz.getMethod("init", new Class[] { Context.class });
            method.invoke(null, context);
        } catch (Exception e) {
            // Any failure, whether a missing class, a missing method or an init that throws,
            // disables isMultiSimCard for the rest of the process.
            mMultiSimSupportJarLib = false;
        }
    }

    /**
     * Only checks that both classes load, without calling them or touching the flag, so it can
     * return true while init still fails later.
     */
    public static boolean isMultiSimLibExist(Context context) {
        if (context == null) {
            throw new RuntimeException("Invalid Parameters - Context is null!");
        }
        boolean isExist = false;
        try {
            context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.PlatformChecker");
            context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.OperatorInterface");
            // Reached only when both loadClass calls succeed.
            isExist = true;
        } catch (Exception e) {
        }
        return isExist;
    }

    /**
     * The flag is checked before the null check, so after a failed init a null context returns
     * false instead of throwing.
     */
    public static boolean isMultiSimCard(Context context) {
        boolean isMultiSim = false; //Default MultiSimCard is false

        if (!mMultiSimSupportJarLib) {
            //If the telephony library cannot be loaded, declare the phone is not a multi-sim phone
            return isMultiSim;
        }

        if (context == null) {
            throw new RuntimeException("Invalid Parameters - Context is null!");
        }

        int cardCount = 1; //Default singleSim
        try {
            Class<?> clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.OperatorInterface");
            // telephoneEnvConfig is read as a static field; Field.get ignores its target argument
            // for static fields, so passing the class object works.
            Field telephoneEnvConfigField = clazz.getField("telephoneEnvConfig");
            Object telephoneEnvInterfaceObj = telephoneEnvConfigField.get(clazz);

            // getCardCount is looked up on the field's declared type, not on the runtime class of
            // the stored value.
            Class<?> teleClass = telephoneEnvConfigField.getType();

            Method getCardCountMethod = teleClass.getMethod("getCardCount");
            Object result = getCardCountMethod.invoke(telephoneEnvInterfaceObj);
            // A null or non-Integer result keeps the default count of 1.
            if (result instanceof Integer) {
                cardCount = (Integer) result;
            }

            // Only a count of exactly 2 means multi-SIM; a count of 1 or 3 both return false.
            if (cardCount == 2) {
                isMultiSim = true;
            }
        } catch (Exception e) {
        }
        return isMultiSim;
    }

    /**
     * Asks only about card index 0, giving the same answer as the SimNo overload with SIM_1.
     */
    public static boolean isSimCardExist(Context context) {
        if (context == null) {
            throw new RuntimeException("Invalid Parameters - Context is null!");
        }
        boolean isAvailableCard = false;
        try {
            Class<?> clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.OperatorInterface");

            // getPhoneCardsList_card
            Method method = clazz.getMethod("getPhoneCardsList_card", new Class[] { Context.class, int.class });
            // The null target means getPhoneCardsList_card is called as a static method.
            Object phoneCardInterfaceObj = method.invoke(null, context, 0);
            Class<?> phoneCardInterfaceClass = method.getReturnType();

            // isAvailable is found on the declared return type; if the returned card object is
            // null, invoke throws and the catch leaves the answer false.
            Method isAvailableMethod = phoneCardInterfaceClass.getMethod("isAvailable");
            Object result = isAvailableMethod.invoke(phoneCardInterfaceObj);
            // A null or non-Boolean result keeps false.
            if (result instanceof Boolean) {
                isAvailableCard = (Boolean) result;
            }
        } catch (Exception e) {
        }
        return isAvailableCard;
    }

    public static boolean isSimCardExist(Context context, SimNo simNo) {
        if (context == null || simNo == null) {
            throw new RuntimeException("Invalid Parameters - Context or SimNo is null!");
        }
        boolean isAvailableCard = false;
        try {
            Class<?> clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.telephonyInterface.OperatorInterface");

            // getPhoneCardsList_card
            Method method = clazz.getMethod("getPhoneCardsList_card", new Class[] { Context.class, int.class });

            Object phoneCardInterfaceObj = null;
            // Any value other than SIM_1 selects card index 1.
            if (SimNo.SIM_1 == simNo) {
                phoneCardInterfaceObj = method.invoke(null, context, 0);
            } else {
                phoneCardInterfaceObj = method.invoke(null, context, 1);
            }
            Class<?> phoneCardInterfaceClass = method.getReturnType();

            Method isAvailableMethod = phoneCardInterfaceClass.getMethod("isAvailable");
            Object result = isAvailableMethod.invoke(phoneCardInterfaceObj);
            if (result instanceof Boolean) {
                isAvailableCard = (Boolean) result;
            }
        } catch (Exception e) {
        }
        return isAvailableCard;
    }

    /**
     * Sends through card index 0 with a null PendingIntent, and does nothing when card 0 is
     * unavailable; the caller is never told whether the send happened.
     */
    public static void sendSms(Context context, String receiver, String content) {
        if (context == null
                || QihooTextUtils.isEmpty(receiver)
                || QihooTextUtils.isEmpty(content)) {
            throw new RuntimeException(
                    "Invalid Parameters - Context or receiver or content is null!");
        }

        // Availability is checked before the sending class is loaded, so nothing is attempted when
        // no card is usable.
        boolean isAvailableCard = isSimCardExist(context);
        if (isAvailableCard) {
            try {
                Class<?> clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.adaption.Utils");
                // The reflective lookup needs this exact signature, ending in a PendingIntent and
                // a primitive int slot index.
                Method sendSmsMethod = clazz.getMethod("sendSms", new Class[] { Context.class, String.class, String.class, PendingIntent.class, int.class });
                sendSmsMethod.invoke(null, context, receiver, content, null, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Like the three-argument form, but the caller picks the slot and the pendingIntent is passed
     * on unchanged; it may be null.
     */
    public static void sendSms(Context context, String receiver, String content, PendingIntent pendingIntent, SimNo simNo) {
        if (context == null
                || QihooTextUtils.isEmpty(receiver)
                || QihooTextUtils.isEmpty(content)
                || simNo == null) {
            throw new RuntimeException(
                    "Invalid Parameters - Context or receiver or content or SimNo is null!");
        }

        boolean isAvailableCard = isSimCardExist(context, simNo);
        if (isAvailableCard) {
            try {
                Class<?> clazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.adaption.Utils");
                Method sendSmsMethod = clazz.getMethod("sendSms", new Class[] { Context.class, String.class, String.class, PendingIntent.class, int.class });
                // SIM_1 sends on index 0, while any other slot sends on index 1.
                if (SimNo.SIM_1 == simNo) {
                    sendSmsMethod.invoke(null, context, receiver, content, pendingIntent, 0);
                } else {
                    sendSmsMethod.invoke(null, context, receiver, content, pendingIntent, 1);
                }
            } catch (Exception e) {
            }
        }
    }

}
