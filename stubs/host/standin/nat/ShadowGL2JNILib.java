// Stand-in for the native GL renderer behind GL2JNILib: loads no library; init and step draw nothing.
package standin.nat;

import com.android.gl2jni.GL2JNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GL2JNILib.class)
public class ShadowGL2JNILib {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void init(int width, int height) {
	}

	@Implementation
	protected static void step() {
	}
}
