package rpg;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class on the phone: MicroEmulator starts the MIDlet once in this JVM, headless and
 * with an in-memory record store, and the test class is loaded by the MIDlet's own class loader,
 * so that it drives the game the phone runs. JUnit's annotations and
 * the phone's own classes stay the test runner's.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    /**
     * These are kept out of the MIDlet loader's preprocessing, so JUnit and the bridge see the
     * same classes the runner holds.
     */
    private static final String[] JUNIT = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before",
            "org.junit.After", "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.runner.RunWith",
            "org.microemu.MIDletBridge", "org.microemu.MIDletAccess", "org.microemu.DisplayAccess"};
    private static MIDletClassLoader midletLoader;

    public PhoneRunner(Class<?> test) throws Exception {
        super(phone().loadClass(test.getName()));
    }

    /**
     * Synchronized and cached: the MIDlet starts once per JVM, however many test classes run.
     */
    private static synchronized ClassLoader phone() throws Exception {
        if (midletLoader == null) {
            System.setProperty("java.awt.headless", "true");
            String classes = new File("target/classes").getAbsolutePath();
            String tests = new File("target/test-classes").getAbsolutePath();
            // Test classes go on the app classpath so the MIDlet's loader can load them; paths are
            // relative to the working directory.
            Headless.main(new String[] {"--propertiesjad", classes + "/META-INF/MANIFEST.MF",
                    "--appclasspath", classes + File.pathSeparator + tests, "rpg.GameLet"});
            // The loader is taken from the running MIDlet, since Headless.main gives none back.
            midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            for (String name : JUNIT) {
                midletLoader.disableClassPreporcessing(name);
            }
        }
        return midletLoader;
    }
}
