/*
 * Models a category node whose paged children are split into sub-categories and plain items.
 * getSubcategories keeps pulling pages while the last child received is a category and the end
 * page has not been reached, then keeps only the categories using the cpu pipeline. getItems
 * builds on that result together with the paging promise and keeps only the non-category children.
 * Both promises are created on first use and cached in fields, so repeated calls share one
 * request.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Category object.
 *
 * <p>Splits the paged children of this object into sub-categories and non-category items.
 */
public class ItvCategoryObject extends ItvParentObject implements Parcelable {

    private static final String TAG = "ItvCategoryObject";

    /**
     * Predicate that getItems uses to drop sub-categories and keep plain items.
     */
    private static final Functions.F1<Boolean, CommonInfo> NO_CATEGORY = new Functions.F1<Boolean, CommonInfo>() {
        @Override
        public Boolean apply(CommonInfo info) {
            return !isCategory(info);
        }
    };

    /**
     * Predicate that the background filter in getSubcategories uses to keep only sub-categories.
     */
    private static final Functions.F1<Boolean, CommonInfo> IS_CATEGORY = new Functions.F1<Boolean, CommonInfo>() {
        @Override
        public Boolean apply(CommonInfo info) {
            return isCategory(info);
        }
    };

    /**
     * The parcel constructor only calls super, so a restored object starts with both cached
     * promises null and rebuilds them on first use.
     */
    public static final Creator<ItvCategoryObject> CREATOR = new Creator<ItvCategoryObject>() {
		@Override
		public ItvCategoryObject createFromParcel(Parcel source) {
			return new ItvCategoryObject(source);
		}

		@Override
		public ItvCategoryObject[] newArray(int size) {
			return new ItvCategoryObject[size];
		}
	};

    /**
     * Created on the first getSubcategories call and never reset afterwards.
     */
    private Promise<List<CommonInfo>> subCategoriesPromise;
    /**
     * Created on the first getItems call and never reset afterwards.
     */
    private Promise<List<CommonInfo>> itemsPromise;

    public ItvCategoryObject() {
	}

	/**
	 * Utility constructor that is used to generate category containing object.
	 */
	public ItvCategoryObject(ItvObjectType type) {
		super(type);
	}

	public ItvCategoryObject(ItvJSONParser<?> parent, JSONObject jsonObject) {
		super(parent, jsonObject);
	}

	public ItvCategoryObject(Parcel source) {
		super(source);
	}

    /**
     * Returns promise with chained paging (see {@link #getPagingPromise()}).
     *
     * Pages are requested until the last received element is not a category or the end page is reached.
     *
     * All {@link CommonInfo} in the result set are expected to be instances of {@link ItvCategoryObject}.
     *
     * @return promise
     */
    @SuppressWarnings("unchecked")
    public Promise<List<ItvParentObject>> getSubcategories() {
        if (null == subCategoriesPromise) {
            subCategoriesPromise = new Promise<List<CommonInfo>>(null) {

                // The session is captured once, when the promise is created, and the filter uses
                // it to reach the cpu pipeline.
                final ItvSession session = ItvSession.getInstance();

                /**
                 * Returns promise that filters out unwanted object in background worker.
                 *
                 * @param input objects to filter.
                 * @return promise.
                 */
                private Promise<List<CommonInfo>> filter(final List<CommonInfo> input) {
                    // The filtering runs on the cpu pipeline, and the filtered list is wrapped
                    // with forValue as that task's result.
                    return session.getBus().cpu.makePromise(new Callable<Promise<List<CommonInfo>>>() {
                        @Override
                        public Promise<List<CommonInfo>> call() throws Exception {
                            return Promise.forValue(Functions.filter(IS_CATEGORY, input));
                        }
                    });
                }

                @Override
                protected void doRequest(Pipeline.Priority priority) {
                    // The recurring subscription can receive several pages, for example [C1, C2,
                    // C3] and then [C1, C2, C3, I1]. The first has a category as its last element
                    // before the end page, so another page is requested. The second ends with an
                    // item, so it is filtered down to [C1, C2, C3].
                    getPagingPromise().subscribeRecurring(new AbstractCallback<List<CommonInfo>>() {
                        @Override
                        protected void onArrival(List<CommonInfo> value) {
                            int size = value.size();
                            ItvLog.d(TAG, String.format(Locale.ROOT, "subCategoriesPromise received (size: %d) (isEndOfPage: %s) (lastElement: %s)",
                                    size, getPagingPromise().isEndPageReached(), size > 0 && isCategory(value.get(size - 1)) ? "Category" : "Item"));

                            Promise<List<CommonInfo>> promise;

                            // An empty list fails this check, goes to the filter branch and
                            // resolves to an empty list.
                            if (size > 0 && isCategory(value.get(size - 1))) {
                                if (getPagingPromise().isEndPageReached()) {
                                    // When the end page has been reached, a list that ends with a
                                    // category is passed on as it is, without filtering.
                                    promise = Promise.forValue(value);
                                } else {
                                    ItvLog.d(TAG, "Requesting next page to get all sub-categories for " + getUri());
                                    // This marks the last element as hit so the next page is
                                    // requested. The method returns while still subscribed, so the
                                    // following arrival runs this logic again.
                                    getPagingPromise().itemHit(value.size() - 1);
                                    return;
                                }
                            } else {
                                promise = filter(value);
                            }
                            // Unsubscribing before resolving keeps later page arrivals from
                            // resolving this promise a second time.
                            getPagingPromise().unsubscribe(this);
                            subCategoriesPromise.resolve(promise);
                        }

                        @Override
                        protected void onError(Exception error) {
                            // An error also ends the subscription, and the promise resolves with
                            // that error.
                            getPagingPromise().unsubscribe(this);
                            subCategoriesPromise.resolve(Promise.<List<CommonInfo>>forError(error));
                        }
                    });
                }
            };
        }

        // The double cast reinterprets the cached promise without copying it. It depends on every
        // element being an ItvCategoryObject, which extends ItvParentObject.
        return (Promise<List<ItvParentObject>>) (Promise<?>) subCategoriesPromise;
    }

    /**
     * Returns items(non-category) of current object.
     *
     * @return promise
     */
    public Promise<List<CommonInfo>> getItems() {
        if (null == itemsPromise) {
            itemsPromise = new Promise<List<CommonInfo>>(null) {
                @Override
                protected void doRequest(Pipeline.Priority priority) {
                    // The list given to the filter comes from the also() combination of the
                    // sub-category promise and the paging promise. The filter then runs on the cpu
                    // pipeline and keeps only non-category entries.
                    Promise<List<CommonInfo>> subCat =  getSubcategories().also(getPagingPromise(), null);
                    resolve(subCat.then(ItvSession.getInstance().getBus().cpu, new Functions.F1<List<CommonInfo>, List<CommonInfo>>() {
                        @Override
                        public List<CommonInfo> apply(List<CommonInfo> list) {
                            return Functions.filter(NO_CATEGORY, list);
                        }
                    }));
                }
            };
        }

        return itemsPromise;
    }

    /**
     * This is an instanceof test, so subclasses count as categories and a null entry counts as an
     * item.
     */
    private static boolean isCategory(CommonInfo object) {
        return object instanceof ItvCategoryObject;
    }

	/**
	 * Only describeContents is overridden here, so writing to a parcel uses the inherited
	 * writeToParcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

}
