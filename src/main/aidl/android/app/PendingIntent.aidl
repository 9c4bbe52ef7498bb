package android.app;

// The framework's declaration, which Debian's aidl does not ship.
parcelable PendingIntent;
