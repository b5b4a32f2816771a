package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameranCollageTest {
    @Test
    public void applicationHoldsItsContextFromTheStart() {
        assertSame(RuntimeEnvironment.getApplication(), CameranCollage.getAppContext());
    }
}
