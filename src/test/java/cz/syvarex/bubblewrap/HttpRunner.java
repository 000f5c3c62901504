package cz.syvarex.bubblewrap;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads org.apache.http.* from the class path (httpclient 4.5.14) instead of android-all's partial
 * copies, and the score server stand-in outside the sandbox, as the other machine it stands for.
 * The game's classes are instrumented, so that its clock is the one that frames move on.
 */
public class HttpRunner extends RobolectricTestRunner {
    public HttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("scoreserver.")
                // the game's own System.currentTimeMillis() then follows the host's clock
                .addInstrumentedPackage("cz.syvarex.bubblewrap")
                // packagesToNotAcquire is not part of InstrumentationConfiguration.equals(), so a
                // class entry (which is) keeps a cached default sandbox from being reused.
                .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
                .build();
    }
}
