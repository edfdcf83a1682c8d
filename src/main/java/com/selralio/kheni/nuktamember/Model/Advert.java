package com.selralio.kheni.nuktamember.Model;

/** An advert banner of GetAdvertiseBannerForCustomer. */
public class Advert {
    /**
     * Public fields with no accessors; both stay null until set.
     */
    public String imageUrl;
    public String redirectUrl;
}
