/*
 * Holds static helpers that create and fill an android.view.ContentInfo.Builder; the class is
 * abstract and keeps no state, so it is used only through these methods.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import androidx.annotation.NonNull;

public abstract class ContentInfoBuilders
{
    @NonNull
    @TargetApi(31)
    public static ContentInfo.Builder createBuilder(@NonNull final ClipData clip, final int source) {
        return new ContentInfo.Builder(clip, source);
    }

    @TargetApi(31)
    public static void setFlags(@NonNull final ContentInfo.Builder builder, final int flags) {
        builder.setFlags(flags);
    }

    @TargetApi(31)
    public static void setLinkUri(@NonNull final ContentInfo.Builder builder, final Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    @TargetApi(31)
    public static void setExtras(@NonNull final ContentInfo.Builder builder, final Bundle extras) {
        builder.setExtras(extras);
    }
}
