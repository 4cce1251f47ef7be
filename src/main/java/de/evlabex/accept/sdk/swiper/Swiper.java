package de.evlabex.accept.sdk.swiper;

/**
 * A card swiper that an extension provides.
 */
public interface Swiper {

    /**
     * @return a short description of the swiper, sent with payments
     */
    String getSwiperInfo();

    /**
     * Told when a headset (an audio-jack swiper) is plugged in or out.
     */
    void onHeadsetChanged(boolean connected);

    /**
     * Releases the swiper's resources.
     */
    void destroy();
}
