/*
 * Keeps named fault switches that other code checks through fault(), and they work only when the
 * armalib.rig.session system property was set at class load. stage turns a fault on or off and
 * logs each real change, and drainFaults empties the set and returns what was on. The session
 * queries find a session object by reflection, through a static get on the class named in SESSION,
 * and compare each run's public rig and redControl fields. Any reflective or linkage failure makes
 * them return false.
 */
package com.callaza.soundstage;

import com.callaza.soundstage.core.RigFaults;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

public final class RigStaging {
    private static final String SESSION = "dev.calbevel.armalib.rig.impl.Session";
    /**
     * Read once when the class loads, so setting the property later does not enable staging,
     * though the session queries re-read it on every call.
     */
    public static final boolean ACTIVE = System.getProperty("armalib.rig.session") != null;
    private static final Set<String> FAULTS = ConcurrentHashMap.newKeySet();

    static {
        // RigFaults receives this checker only in a session.
        if (ACTIVE) RigFaults.install(RigStaging::fault);
    }

    private RigStaging() {
    }

    public static void stage(String fault, boolean on) {
        if (!ACTIVE) throw new IllegalStateException("a fault is staged only in a rig session: " + fault);
        // add and remove report whether the set changed, so repeating the same stage call logs
        // nothing.
        if (on && FAULTS.add(fault))
            LoggerFactory.getLogger("Soundstage").warn("Soundstage: red control — fault '{}' staged", fault);
        else if (!on && FAULTS.remove(fault))
            LoggerFactory.getLogger("Soundstage").info("Soundstage: fault '{}' cleared", fault);
    }

    public static boolean fault(String fault) {
        // Outside a session stage throws, so the set stays empty and this is always false.
        return ACTIVE && !FAULTS.isEmpty() && FAULTS.contains(fault);
    }

    public static List<String> drainFaults() {
        // Removes only the copied entries, so a fault staged after the copy stays for the next
        // drain.
        List<String> left = new ArrayList<>(FAULTS);
        FAULTS.removeAll(left);
        return left;
    }

    public static boolean serverStages(String rigId, String control) {
        if (System.getProperty("armalib.rig.session") == null) return false;
        try {
            Object session = session();
            if (session == null) return false;
            // A null serverRun means there is no server run, and the method answers false.
            Object run = session.getClass().getMethod("serverRun").invoke(session);
            return run != null && stages(run, rigId, control);
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    public static boolean sessionStages(String rigId, String control) {
        if (System.getProperty("armalib.rig.session") == null) return false;
        try {
            Object session = session();
            if (session == null) return false;
            Field runs = session.getClass().getField("runs");
            // True at the first run in the runs list that matches both rig and control.
            for (Object run : (List<?>) runs.get(session))
                if (stages(run, rigId, control)) return true;
            return false;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    public static boolean sessionRuns(String rigId) {
        if (System.getProperty("armalib.rig.session") == null) return false;
        try {
            Object session = session();
            if (session == null) return false;
            Field runs = session.getClass().getField("runs");
            for (Object run : (List<?>) runs.get(session))
                if (rigId.equals(run.getClass().getField("rig").get(run))) return true;
            return false;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    private static Object session() throws ReflectiveOperationException {
        // Calls a static no-argument get, and a null result means no session is open.
        return Class.forName(SESSION).getMethod("get").invoke(null);
    }

    private static boolean stages(Object run, String rigId, String control) throws ReflectiveOperationException {
        Class<?> type = run.getClass();
        return rigId.equals(type.getField("rig").get(run)) && control.equals(type.getField("redControl").get(run));
    }
}
