package co.velrelia.subsamplingscaleimage;

public final class R {
    private R() {
    }
}
