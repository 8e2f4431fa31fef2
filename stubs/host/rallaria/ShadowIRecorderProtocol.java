package rallaria;

import com.rallaria.pandora.nsr.IRecorderProtocol;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the native video merge behind IRecorderProtocol.VideoMergeNdk: it writes header,
 * source and tail (an empty or null part is left out) one after the other into the destination,
 * and reports through the recorder's dispatchResult: (eventID, 0, dest), or (eventID, -1, message).
 */
@Implements(IRecorderProtocol.class)
public class ShadowIRecorderProtocol {
    @RealObject
    private IRecorderProtocol mRecorder;

    @Implementation
    protected void VideoMergeNdk(int eventID, String srcPath, String destPath, String header, String tail) {
        try (FileOutputStream out = new FileOutputStream(destPath)) {
            for (String part : new String[]{header, srcPath, tail}) {
                if (part != null && !part.isEmpty()) out.write(Files.readAllBytes(new File(part).toPath()));
            }
        } catch (IOException e) {
            new File(destPath).delete();
            mRecorder.dispatchResult(eventID, -1, e.getMessage());
            return;
        }
        mRecorder.dispatchResult(eventID, 0, destPath);
    }
}
