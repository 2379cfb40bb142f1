package in.lordaza.blushedd.firebase;

import in.lordaza.blushedd.MyApplication;

/**
 * Fetches the most viewed story by VIEWS that this app version can open, the same way as
 * NewArrivalFetcher, whose OnCompletedListener it reports through.
 */
public class MostViewedFetcher extends NewArrivalFetcher {

    public MostViewedFetcher(MyApplication myApplication) {
        super(myApplication);
    }

    public MostViewedFetcher fetchMostViewed() {
        fetchFirstBy("VIEWS");
        return this;
    }
}
