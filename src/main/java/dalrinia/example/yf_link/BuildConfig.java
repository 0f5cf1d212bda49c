package dalrinia.example.yf_link;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
