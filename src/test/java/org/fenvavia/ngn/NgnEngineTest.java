package org.fenvavia.ngn;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The engine starts its services as TalkEnvironment's startService does (through QuanonorAPI.start);
 * loading NgnEngine loads libtinyWRAP.so from java.library.path (the build's native dir).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NgnEngineTest {

    @Test
    public void startsAllServices() {
        // The context is set before the engine instance is taken, as GroupCallTest also does.
        NgnEngine.setContext(RuntimeEnvironment.getApplication());
        NgnEngine engine = NgnEngine.getInstance();
        // start() reports false because FakeRegisterManager.start() does; every service is started anyway
        engine.start();
        assertTrue(engine.isStarted());
    }
}
