package app.programmer;

/**
 * Runs one upload through a programmer: sync with the bootloader, enter programming mode, check
 * the chip, write the pages and leave programming mode.
 */
public class FirmwareUploader {
    private static final int SYNC_TRIES = 5;

    public interface UploadListener {
        void onProgress(int n, int total);

        void onFinished(boolean good);

        void onError(UploadError error);

        void onCancelled();

        /**
         * Comes first: the user must restart the board so its bootloader answers.
         */
        void onRestartPrompt();
    }

    private final GatewayConnection programmer;

    public FirmwareUploader(GatewayConnection programmer) {
        this.programmer = programmer;
    }

    public void upload(DeviceUtil part, CodeText memory, UploadListener listener) {
        programmer.setListener(listener);
        programmer.configure(part, memory);
        try {
            UploadError error = runSteps();
            if (programmer.isCancelled()) {
                return;
            }
            if (error != null) {
                listener.onError(error);
            }
            listener.onFinished(error == null);
        } finally {
            programmer.close();
        }
    }

    private UploadError runSteps() {
        boolean synced = false;
        for (int i = 0; i < SYNC_TRIES && !synced; i++) {
            synced = programmer.synchronize() == 0;
        }
        if (!synced) {
            return UploadError.SYNC;
        }
        if (programmer.initialize() < 0) {
            return UploadError.INIT;
        }
        int rc = programmer.readSignature();
        if (rc == -4) {
            programmer.disable();
            return UploadError.SIGNATURE;
        } else if (rc < 0) {
            return UploadError.INIT;
        }
        rc = programmer.pagedWrite();
        programmer.disable();
        return rc < 0 ? UploadError.WRITE : null;
    }
}
