/*
 * Builds promises that resolve to poster, episode and background images for assets. It does this
 * by creating one image request per image usage and tag set, then chaining several of them with
 * then, each later promise passed as the second argument of the earlier one. getImagePromise wraps
 * a single ImageRequest. getSeasonPromise adds series or season artwork for VOD assets with a
 * series URI and for TV assets with a season object, and returns null otherwise, so each caller
 * checks for null before chaining it. The public methods differ in which usages and tags they
 * request and in what order.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.Collection;
import java.util.Collections;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Share of the longer side by which the shorter side may fall short and still count as
     * fitting: 4d/100d is 0.04, that is 4 percent.
     */
    private static final double FIT_IMAGE_PERCENTAGE = 4d/100d;


    /**
     * Passes the ATV VOD poster tag sets and disables stacked posters, so both season or series
     * artwork and the asset's own image are requested with those mandatory and optional tags.
     */
    public static Promise<ImagePromise.Result> getDetailsInfoPosterPromiseFallbackTaggedImage(ManagerHolder managerHolder, int width, int height, CommonInfo movie) {
        return getDetailsInfoPosterPromiseVertical(managerHolder, width, height, movie,
                                                   false, ImageTagsHelper.getMandatoryTagsPosterVODForATV(), ImageTagsHelper.getOptionalTagsPosterVODForATV());
    }

    /**
     * Prefers the season or series image with DETAILS usage. It requests the asset's own DETAILS
     * image only when getSeasonPromise returns null, which happens when the asset is neither a VOD
     * asset with a series URI nor a TV asset with a season object.
     */
    private static Promise<ImagePromise.Result> getDetailsInfoPosterPromiseVertical(ManagerHolder managerHolder, int width, int height, CommonInfo movie, boolean isCanCreateStackPoster,
                                                                                        Collection<String> mandatoryTags, Collection<String> optionalTags) {
        // A null asset is reported as a failed promise instead of an exception thrown to the
        // caller.
        if (null == movie) {
            return Promise.forError(new NullPointerException("movie can not be null!"));
        }
        Promise<ImagePromise.Result> promise = getSeasonPromise(managerHolder, width, height,
                Promise.IDENTITY_TRANSFORMER, movie, isCanCreateStackPoster,
                mandatoryTags, optionalTags);

        if (null == promise) {
            return getImagePromise(managerHolder.edge, width, height, movie, ImageUsage.DETAILS, isCanCreateStackPoster, mandatoryTags, optionalTags);
        }

        return promise;
    }

    public static Promise<ImagePromise.Result> getDetailsInfoPosterPromise(ManagerHolder managerHolder, int width, int height, CommonInfo movie) {
        if (null == movie) {
            return Promise.forError(new NullPointerException("movie can not be null!"));
        }
        // The stack flag comes from the asset's own type, but getImagePromise ANDs it again with
        // the type of whatever object it receives, so a season or series only stacks when both
        // types report a stack of posters.
        return getDetailsInfoPosterPromise(managerHolder, width, height, movie, movie.getType().isStackOfPosters(), Collections.<String>emptySet(),
                                           Collections.<String>emptySet());
    }


    /**
     * Chain order: the season or series image first when one applies, then the asset's card poster
     * usage, then its S_DESC image; each later promise is the second argument to then on the
     * earlier one.
     */
    private static Promise<ImagePromise.Result> getDetailsInfoPosterPromise(ManagerHolder managerHolder, int width, int height, CommonInfo movie, boolean isCanCreateStackPoster,
                                                                                Collection<String> mandatoryTags, Collection<String> optionalTags) {
        Promise<ImagePromise.Result> seasonPromise = getSeasonPromise(managerHolder, width, height,
                Promise.IDENTITY_TRANSFORMER, movie, isCanCreateStackPoster,
                mandatoryTags, optionalTags);

        Promise<ImagePromise.Result> sDescPromise = getImagePromise(managerHolder.edge, width, height, movie, ImageUsage.S_DESC, isCanCreateStackPoster, mandatoryTags, optionalTags);
        // The card poster usage is chosen per asset by UIUtils, and this request is placed ahead
        // of the S_DESC request built on the line above.
        Promise<ImagePromise.Result> dDescPromise = getImagePromise(managerHolder.edge, width, height, movie, UIUtils.getCardImageUsagePoster(movie), isCanCreateStackPoster, mandatoryTags, optionalTags).then(Promise.IDENTITY_TRANSFORMER, sDescPromise);

        if (null == seasonPromise) {
            return dDescPromise;
        }

        return seasonPromise.then(Promise.IDENTITY_TRANSFORMER, dDescPromise);
    }

    public static Promise<ImagePromise.Result> getEpisodePromiseFallbackTaggedImage(ManagerHolder managerHolder, int width, int height, CommonInfo movie) {
        // Requests the untagged S_DESC image first. Only VOD assets also get a second S_DESC
        // request with the ATV episode-list tags, chained as the second argument of then.
        Promise<ImagePromise.Result> promise = getImagePromise(managerHolder.edge, width, height, movie, ImageUsage.S_DESC, false, Collections.<String>emptySet(), Collections.<String>emptySet());
        if (movie instanceof ItvVodAssetObject) {
            return promise.then(Promise.IDENTITY_TRANSFORMER,
                                     getImagePromise(managerHolder.edge, width, height, movie, ImageUsage.S_DESC, false, ImageTagsHelper.getMandatoryTagsEpisodeListForATV(),
                                                     ImageTagsHelper.getOptionalTagsEpisodeListForATV()));
        }

        return promise;
    }

    public static Promise<ImagePromise.Result> getEpisodePromise(ManagerHolder managerHolder, int width, int height, CommonInfo movie) {
        return getEpisodePromise(managerHolder, width, height, movie,
                                 Collections.<String>emptySet(), Collections.<String>emptySet());
    }


    /**
     * Order: S_DESC first, then the card episode usage chosen by UIUtils, then the season or
     * series image when getSeasonPromise returns one. Stacked posters are never requested here.
     */
    private static Promise<ImagePromise.Result> getEpisodePromise(ManagerHolder managerHolder, int width, int height, CommonInfo movie,
                                                                      Collection<String> mandatoryTags, Collection<String> optionalTags) {
        final Promise<ImagePromise.Result> sDescPromise = getImagePromise(managerHolder.edge, width, height, movie, ImageUsage.S_DESC, false, mandatoryTags, optionalTags);
        Promise<ImagePromise.Result> imagePromise = getSeasonPromise(managerHolder, width, height,
                Promise.IDENTITY_TRANSFORMER, movie, false, mandatoryTags, optionalTags);
        Promise<ImagePromise.Result> promise = getImagePromise(managerHolder.edge, width, height, movie, UIUtils.getCardImageUsageEpisode(movie), false, mandatoryTags, optionalTags);

        if (imagePromise == null) {
            return sDescPromise.then(Promise.IDENTITY_TRANSFORMER, promise);
        }

        // The season image is nested inside the card request's chain, so it stays last in line
        // behind both asset requests.
        return sDescPromise.then(Promise.IDENTITY_TRANSFORMER, promise.then(Promise.IDENTITY_TRANSFORMER, imagePromise));
    }

    /**
     * Sizes the request to the full display, e.g. 1920 by 1080 on such a screen, and asks first
     * for S_DESC with the ATV background tags. A VOD asset also gets an untagged S_DESC request as
     * the second argument of then.
     */
    public static Promise<ImagePromise.Result> getBgPromise(ManagerHolder managerHolder, CommonInfo info, DisplayMetrics metrics) {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Promise<ImagePromise.Result> sDescPromise = getImagePromise(managerHolder.edge, width, height, info, ImageUsage.S_DESC, false,
                                                                    ImageTagsHelper.getMandatoryTagsBackgroundVODForATV(), ImageTagsHelper.getOptionalTagsBackgroundVODForATV());

        if (info instanceof ItvVodAssetObject) {
            return sDescPromise.then(Promise.IDENTITY_TRANSFORMER,
                                          getImagePromise(managerHolder.edge, width, height, info, ImageUsage.S_DESC, false, Collections.<String>emptySet(), Collections.<String>emptySet()));
        }

        return sDescPromise;
    }

    /**
     * Because && short-circuits, movie.getType() is only evaluated when the caller allows
     * stacking. A stack is requested only when that flag is set and the given object's type
     * reports a stack of posters.
     */
    private static ImagePromise getImagePromise(ItvEdgeManager edge, int width, int height, CommonInfo movie,
                                                    ImageUsage imageUsage, boolean isCanCreateStackPoster,
                                                    Collection<String> mandatoryTags,  Collection<String> optionalTags) {
        ImageRequest.Builder builder = new ImageRequest.Builder(edge, width, height)
                .setCommonInfo(movie)
                .setImageUsage(imageUsage)
                .createStack(isCanCreateStackPoster && movie.getType().isStackOfPosters())
                .addTagsMandatory(mandatoryTags)
                .addTagsOptional(optionalTags);

        return new ImagePromise(builder);
    }

    /**
     * Overload that requests series and season artwork with DETAILS usage.
     */
    private static Promise<ImagePromise.Result> getSeasonPromise(ManagerHolder managerHolder, int width, int height,
                                                                       Functions.F1<ImagePromise.Result, ImagePromise.Result> resultTransformer, CommonInfo movie,
                                                                       boolean isCanCreateStackPoster, Collection<String> mandatoryTags, Collection<String> optionalTags) {
        return getSeasonPromise(managerHolder, width, height, resultTransformer, movie, isCanCreateStackPoster, mandatoryTags, optionalTags, ImageUsage.DETAILS);
    }

    /**
     * Returns null when no series or season artwork applies; callers rely on that to skip the
     * step.
     */
    private static Promise<ImagePromise.Result> getSeasonPromise(final ManagerHolder managerHolder, final int width, final int height,
                                                                     Functions.F1<ImagePromise.Result, ImagePromise.Result> resultTransformer, CommonInfo movie,
                                                                     final boolean isCanCreateStackPoster, final Collection<String> mandatoryTags,
                                                                     final Collection<String> optionalTags, final ImageUsage imageUsage) {
        // Only VOD assets with a non-empty series URI take this branch; TextUtils.isEmpty treats
        // null and empty the same.
        if (movie instanceof ItvVodAssetObject && !TextUtils.isEmpty(((ItvVodAssetObject)movie).getSeriesUri())) {
            // series and season are taken from the details request when the asset has no series yet
            ItvVodAssetObject vod = ((ItvVodAssetObject)movie);
            ItvVodSeriesObject seriesObj = vod.getSeries();
            ItvVodSeasonObject seasonObj = vod.getSeason();

            // The fetched details are read only when the asset holds no series object yet; each
            // result is cast to ItvVodAssetObject.
            Promise<VideoDetails> uriDetailsPromise = managerHolder.edge.createPresentDetailsPromise(vod);

            Promise<ItvVodSeriesObject> seriesPromise = seriesObj != null ? Promise.forValue(seriesObj) :
                uriDetailsPromise.then(new Functions.F1<ItvVodSeriesObject, VideoDetails>() {
                    @Override
                    public ItvVodSeriesObject apply(VideoDetails details) {
                        return ((ItvVodAssetObject)details).getSeries();
                    }
                });
            // The choice here also depends on seriesObj: when a series object is present, the
            // asset's own season is wrapped as it is; otherwise the season is read from the
            // fetched details.
            Promise<ItvVodSeasonObject> seasonPromise = seriesObj != null ? Promise.forValue(seasonObj) :
                    uriDetailsPromise.then(new Functions.F1<ItvVodSeasonObject, VideoDetails>() {
                        @Override
                        public ItvVodSeasonObject apply(VideoDetails details) {
                            return ((ItvVodAssetObject)details).getSeason();
                        }
                    });

            // also maps the resolved series to a nested image promise for the series itself, using
            // the caller's usage, stack flag and tags.
            Promise<ImagePromise.Result> seriesImagePromise = seriesPromise.also(new Functions.F1<Promise<ImagePromise.Result>, ItvVodSeriesObject>() {
                @Override
                public Promise<ImagePromise.Result> apply(ItvVodSeriesObject series) {
                    return getImagePromise(managerHolder.edge, width, height, series, imageUsage, isCanCreateStackPoster, mandatoryTags, optionalTags);
                }
            });

            // The season image comes first with resultTransformer applied; the series image is
            // given to then as its second argument.
            return seasonPromise.also(new Functions.F1<Promise<ImagePromise.Result>, ItvVodSeasonObject>() {
                @Override
                public Promise<ImagePromise.Result> apply(ItvVodSeasonObject season) {
                    return getImagePromise(managerHolder.edge, width, height, season, imageUsage, isCanCreateStackPoster, mandatoryTags, optionalTags);
                }
            }).then(resultTransformer, seriesImagePromise);
        } if (movie instanceof ItvTvAssetObject) {
            // get the season object for episode, if presented
            final ItvTvAssetObject episode = ((ItvTvAssetObject) movie);
            CommonInfo season = episode.getSeasonObject();
            if (season != null) {
                // Fetches details for the season in the context of this episode and requests the
                // season image with BROWSE usage, so the imageUsage parameter is not used in this
                // branch.
                return managerHolder.edge.createPresentDetailsPromise(season, movie)
                        .also(new Functions.F1<Promise<ImagePromise.Result>, VideoDetails>() {
                            @Override
                            public Promise<ImagePromise.Result> apply(VideoDetails season) {
                                return getImagePromise(managerHolder.edge, width, height, season, ImageUsage.BROWSE,
                                        isCanCreateStackPoster, mandatoryTags, optionalTags);
                            }
                        });
            }
        }

        // Also reached for a TV asset whose season object is null.
        return null;
    }

    /**
     * True only when side is strictly shorter than otherSide, by at most 4 percent of otherSide.
     * E.g. with otherSide 1000: side 960 gives 40 <= 40.0, true; side 959 gives 41, false; side
     * 1000 or more returns false at once.
     */
    public static boolean isSideLowerWithPercentage(int side, int otherSide) {
        if(side >= otherSide) {
            return false;
        }

        return otherSide - side <= otherSide * FIT_IMAGE_PERCENTAGE;
    }
}
