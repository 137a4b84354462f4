package jp.co.gallarix.hybridapp.appbase.api.barcode;

/**
 * Kind 0 touches PinchZoomResult and every other kind touches TapFocusResult. The values read are discarded.
 */
public final class BarcodeTaskRunnable implements Runnable {
    public final int kind;

    public BarcodeTaskRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Reading the static field makes sure its class is initialized
        switch (this.kind) {
            case 0: {
                int value = PinchZoomResult.value;
                break;
            }
            default: {
                int value = TapFocusResult.value;
                break;
            }
        }
    }
}
