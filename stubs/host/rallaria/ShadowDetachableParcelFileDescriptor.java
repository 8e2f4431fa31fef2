package rallaria;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the device's fd hand-over, which Robolectric's ParcelFileDescriptor lacks on the
 * JVM: detachFd gives the caller the descriptor's number (Robolectric's getFd) and the descriptor
 * stays open for it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
