/*
 * Orders codec candidates by the class in their descriptor. SoftwareCodec ranks 0, MediaCodec 2,
 * and any other class, including null, ranks 1, so software codecs and media codecs sit at
 * opposite ends.
 */
package app.camera;

import config.CodecCandidate;

import base.SoftwareCodec;

import android.media.MediaCodec;

import java.util.Comparator;

public final class CodecPriorityComparator implements Comparator {

    public final CameraQuirks owner;

    public CodecPriorityComparator(CameraQuirks cameraQuirks) {
        this.owner = cameraQuirks;
    }

    // SoftwareCodec candidates sort first, MediaCodec candidates last.
    @Override
    public final int compare(Object obj, Object obj2) {
        CodecCandidate candidate1 = (CodecCandidate) obj;
        CodecCandidate candidate2 = (CodecCandidate) obj2;
        owner.getClass();
        Class class1 = candidate1.descriptor.codecClass;
        int priority1 = class1 == MediaCodec.class ? 2 : (class1 == SoftwareCodec.class ? 0 : 1);

        Class class2 = candidate2.descriptor.codecClass;
        // Same ranking as for the first candidate; the null check changes nothing, since null
        // equals neither class.
        int priority2 = (class2 == null || class2 != MediaCodec.class) ? (class2 == SoftwareCodec.class ? 0 : 1) : 2;

        // Ranks lie in 0..2, so the difference cannot overflow; for example, SoftwareCodec against
        // MediaCodec gives 0 - 2 = -2.
        return priority1 - priority2;
    }
}
