package ru.welleza.files;

/** Автогенерируемый класс с параметрами сборки. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.welleza.files";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "0.2.11";
}
