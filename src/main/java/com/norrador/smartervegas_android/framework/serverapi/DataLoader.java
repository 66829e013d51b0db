/*
 * Keeps a local database copy of category items, coupons, vouchers, rooms, spas, pools and guides
 * in step with the server by comparing stored rows against per-block hashes and sizes. Most public
 * load methods first call loadBlockHashes, which refetches the server's block list when none is
 * stored or the stored one is 1800 or more seconds old. They then decide from row counts or row
 * hashes whether to fetch, call a private wrapper around Api.getService(), and hand the result to
 * an insertOrUpdate writer. The writers run on a new single-thread executor and post success back
 * through a Handler made on the calling thread. The block list, its timestamp and the cached
 * partial payload live in UserManager2, and a failed fetch re-runs the whole public call after
 * 2000 ms.
 */
package com.norrador.smartervegas_android.framework.serverapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.framework.models.ModelBlock;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.framework.models.Voucher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Normally reached through getInstance as one shared loader. The context it holds goes to
 * SmarterVegasDbHelper.getInstance inside the background writers and to Voucher.getAllHashMap in
 * insertOrUpdateVouchers, while most other database lookups here call
 * SmarterVGApplication.getContext directly instead.
 */
public class DataLoader
{
    /**
     * Default SharedPreferences keys, one per category plus one for coupons; clearCompletedFetches
     * removes all sixteen of them in a single editor commit.
     */
    private static final String KEY_DATA_LOADER_HOTELS = "com.norrador.smartervegas.DataLoader.hotels";
    private static final String KEY_DATA_LOADER_SHOWS = "com.norrador.smartervegas.DataLoader.shows";
    private static final String KEY_DATA_LOADER_ATTRACTIONS = "com.norrador.smartervegas.DataLoader.attractions";
    private static final String KEY_DATA_LOADER_DINING = "com.norrador.smartervegas.DataLoader.restaurants";
    private static final String KEY_DATA_LOADER_QUICKBITES = "com.norrador.smartervegas.DataLoader.quickBites";
    private static final String KEY_DATA_LOADER_BOWLING = "com.norrador.smartervegas.DataLoader.bowling";
    private static final String KEY_DATA_LOADER_MOVIETHEATERS = "com.norrador.smartervegas.DataLoader.movieTheaters";
    private static final String KEY_DATA_LOADER_SHOPPING = "com.norrador.smartervegas.DataLoader.shopping";
    private static final String KEY_DATA_LOADER_MUSEUMS = "com.norrador.smartervegas.DataLoader.museums";
    private static final String KEY_DATA_LOADER_NIGHTLIFE = "com.norrador.smartervegas.DataLoader.nightlife";
    private static final String KEY_DATA_LOADER_TOURS = "com.norrador.smartervegas.DataLoader.tours";
    private static final String KEY_DATA_LOADER_ARENAS = "com.norrador.smartervegas.DataLoader.arenas";
    private static final String KEY_DATA_LOADER_SHOWROOMS = "com.norrador.smartervegas.DataLoader.showrooms";
    private static final String KEY_DATA_LOADER_STADIUMS = "com.norrador.smartervegas.DataLoader.stadiums";
    private static final String KEY_DATA_LOADER_THEATERS = "com.norrador.smartervegas.DataLoader.theaters";
    private static final String KEY_DATA_LOADER_COUPONS = "com.norrador.smartervegas.DataLoader.coupons";

    /**
     * Shared instance, created lazily by getInstance and then reused for the life of the process.
     */
    protected static DataLoader instance;
    /**
     * synchronized makes the null check and the creation one step, so two threads calling at the
     * same moment get the same loader, built with the application context rather than an activity
     * context.
     */
    public static synchronized DataLoader getInstance()
    {
        if (instance == null)
        {
            instance = new DataLoader(SmarterVGApplication.getContext());
        }
        return instance;
    }

    /**
     * Passed to SmarterVegasDbHelper.getInstance on each worker thread and to
     * Voucher.getAllHashMap.
     */
    private Context context;
    /**
     * Holds the timer that startUpdates creates for the periodic block refresh.
     */
    private Timer timer;

    public DataLoader(Context context)
    {
        this.context = context;
    }

    /* API Methods */

    private void loadBlockHashesFromApi(final Action success, final Action failure)
    {
        // On success the new block list is compared with the stored one before it replaces it, and
        // the comparison decides whether the cached partial payload is dropped; on failure the
        // wrapper only forwards to failure. Example: stored hotels "a" and shows "b", server sends
        // hotels "a" and shows "c": the shows hash differs, so partials are set to null and the
        // next loadPartials must fetch them again from the server.
        Api.getService().getBlockHashes(new TAction<List<ModelBlock>>()
        {
            @Override
            public void execute(List<ModelBlock> data)
            {
                // Null when no blocks were ever stored or removeModelBlocks cleared them; in that
                // case nothing is compared and the cached partials are kept as they are, even
                // though the new list is stored below.
                List<ModelBlock> currentModelBlocks = UserManager2.getModelBlocks();
                boolean fullRefreshRequired = false;
                if (currentModelBlocks != null)
                {
                    Map<String,String> blockNameToHash = new HashMap<>();
                    for (ModelBlock modelBlock : currentModelBlocks)
                    {
                        // The pools, rooms, spas and guides blocks are kept out of the map because
                        // loadRoomsForHotel, loadSpasForHotel, loadPoolsForHotel and
                        // loadFullGuides check those hashes against their own rows; only the
                        // remaining blocks can clear the partial payload.
                        if (!modelBlock.getName().equals("pools") && !modelBlock.getName().equals("rooms") && !modelBlock.getName().equals("spas") && !modelBlock.getName().equals("guides"))
                            blockNameToHash.put(modelBlock.getName(), modelBlock.getHash());
                    }

                    // Only the server's list is walked, so a block that is stored locally but
                    // missing from the new list never forces a refresh; the first changed or new
                    // block ends the loop at once.
                    for (ModelBlock modelBlock : data)
                    {
                        if (modelBlock.getName().equals("pools") || modelBlock.getName().equals("rooms") || modelBlock.getName().equals("spas") || modelBlock.getName().equals("guides"))
                            continue;

                        // A block name sent by the server but not in the stored blocks gives a
                        // null hash here, which counts as a changed block.
                        String hash = blockNameToHash.get(modelBlock.getName());
                        if (hash == null || !hash.equals(modelBlock.getHash()))
                        {
                            fullRefreshRequired = true;
                            break;
                        }
                    }
                }

                if (fullRefreshRequired)
                {
                    // Remove partials to force a full refresh
                    UserManager2.setPartials(null);
                }

                // The new list and its timestamp are stored whether or not partials were cleared;
                // loadBlockHashes measures its 1800-second freshness window from this timestamp.
                UserManager2.setModelBlocks(data);
                UserManager2.setModelBlocksTimestamp();
                if (success != null)
                {
                    success.execute();
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadPartialsFromApi(final Action success, final Action failure)
    {
        // Fetches the partial payload of category lists, coupons and vouchers and caches it in
        // UserManager2; insertOrUpdatePartials reads it back from there instead of receiving it as
        // an argument, so the cache must be set before that writer runs.
        Api.getService().getCategoriesPartial(new TAction<PartialReturnObject>()
        {
            @Override
            public void execute(PartialReturnObject partials)
            {
                UserManager2.setPartials(partials);
                if (success != null)
                {
                    success.execute();
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadFullCategoryItemFromApi(final AppConstants.kModelType modelType, Integer categoryItemId, final TAction<CategoryItem> success, final Action failure)
    {
        // Fetches one complete item of the given model type by id; the wrapper only skips null
        // callbacks, and the write is left to insertOrUpdateFullCategoryItem.
        Api.getService().getCategoryItem(modelType, categoryItemId, new TAction<CategoryItem>()
        {
            @Override
            public void execute(CategoryItem categoryItem)
            {
                if (success != null)
                {
                    success.execute(categoryItem);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadFullCategoryItemsFromApi(final AppConstants.kModelType modelType, final TAction<List<CategoryItem>> success, final Action failure)
    {
        // Fetches every complete item of one model type in one request; loadFullCategoryItems
        // calls this only when the stored count of full rows on the block's hash differs from the
        // block size.
        Api.getService().getFullCategoryItems(modelType, new TAction<List<CategoryItem>>()
        {
            @Override
            public void execute(List<CategoryItem> categoryItems)
            {
                if (success != null)
                {
                    success.execute(categoryItems);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadFullVoucherFromApi(String voucherId, final TAction<Voucher> success, final Action failure)
    {
        // Fetches one complete voucher by its string id for loadFullVoucher; a failed request goes
        // to the retry that loadFullVoucher passes in.
        Api.getService().getVoucher(voucherId, new TAction<Voucher>()
        {
            @Override
            public void execute(Voucher voucher)
            {
                if (success != null)
                {
                    success.execute(voucher);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadRoomsFromApi(Integer categoryItemId, final TAction<List<Room>> success, final Action failure)
    {
        // Fetches all rooms for one hotel id; loadRoomsForHotel sends the list to
        // insertOrUpdateRooms.
        Api.getService().getRooms(categoryItemId, new TAction<List<Room>>()
        {
            @Override
            public void execute(List<Room> rooms)
            {
                if (success != null)
                {
                    success.execute(rooms);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadSpasFromApi(Integer categoryItemId, final TAction<List<Spa>> success, final Action failure)
    {
        // Fetches the spa list for one hotel id, although loadSpasForHotel judges freshness from a
        // single stored spa.
        Api.getService().getSpas(categoryItemId, new TAction<List<Spa>>()
        {
            @Override
            public void execute(List<Spa> spas)
            {
                if (success != null)
                {
                    success.execute(spas);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadPoolsFromApi(Integer categoryItemId, final TAction<List<Pool>> success, final Action failure)
    {
        // Fetches the pool list for one hotel id for loadPoolsForHotel, in the same way as the spa
        // wrapper above.
        Api.getService().getPools(categoryItemId, new TAction<List<Pool>>()
        {
            @Override
            public void execute(List<Pool> pools)
            {
                if (success != null)
                {
                    success.execute(pools);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadGuidesFromApi(final TAction<List<Guide>> success, final Action failure)
    {
        // Fetches the whole guide list; guides take no id, so loadFullGuides either keeps all
        // stored guides or replaces them together.
        Api.getService().getGuides(new TAction<List<Guide>>()
        {
            @Override
            public void execute(List<Guide> guides)
            {
                if (success != null)
                {
                    success.execute(guides);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadCouponsFromApi(Integer categoryItemId, final TAction<List<Coupon>> success, final Action failure)
    {
        // Single-id form used by loadCouponsForCategory; the list overload below calls a different
        // service method for several category items.
        Api.getService().getCategoryItemCoupons(categoryItemId, new TAction<List<Coupon>>()
        {
            @Override
            public void execute(List<Coupon> coupons)
            {
                if (success != null)
                {
                    success.execute(coupons);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadCouponsFromApi(List<Integer> categoryItemIds, final TAction<List<Coupon>> success, final Action failure)
    {
        // List form used by loadCouponsForCategories, so several category items are covered by one
        // request and one write.
        Api.getService().getCategoryItemsCoupons(categoryItemIds, new TAction<List<Coupon>>()
        {
            @Override
            public void execute(List<Coupon> coupons)
            {
                if (success != null)
                {
                    success.execute(coupons);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    private void loadVouchersFromApi(Integer categoryItemId, final TAction<List<Voucher>> success, final Action failure)
    {
        // Fetches vouchers for one category item id for loadVouchersForCategory, whose list writer
        // then applies the block-hash skip test.
        Api.getService().getCategoryItemVouchers(categoryItemId, new TAction<List<Voucher>>()
        {
            @Override
            public void execute(List<Voucher> vouchers)
            {
                if (success != null)
                {
                    success.execute(vouchers);
                }
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                if (failure != null)
                {
                    failure.execute();
                }
            }
        });
    }

    /* Persist Methods */

    private void insertOrUpdatePartials(final List<AppConstants.kModelType> modelTypes, final TAction<Integer> success, final Action failure)
    {
        // The cached payload is a precondition: when it is null, failure runs at once on the
        // calling thread and nothing is written. loadPartials passes its retry here, so this
        // schedules a fresh loadPartials call after 2000 ms.
        if (UserManager2.getPartials() == null) {
            if (failure != null)
            {
                failure.execute();
            }
            return;
        }

        // Created on the calling thread so that success, posted at the end, runs back on that
        // thread's looper rather than on the worker thread; new Handler() throws when the calling
        // thread has no looper.
        final Handler handler = new Handler();
        // Each call makes its own single-thread executor, so writes started by separate calls are
        // not queued behind one another by this class.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                PartialReturnObject partials = UserManager2.getPartials();
                Map<AppConstants.kModelType,List<CategoryItem>> categories = partials.getCategories();
                // Only the requested types are written; any other types carried in the payload are
                // left untouched in the database by this pass.
                for (AppConstants.kModelType modelType : modelTypes)
                {
                    if (modelType == AppConstants.kModelType.COUPON)
                    {
                        // Each coupon is marked partial and then upserted by coupon id; catItemIds
                        // collects each coupon's getCouponId value for the id-based delete that
                        // follows.
                        List<Coupon> coupons = partials.getCoupons();
                        List<Integer> catItemIds = new ArrayList<>();
                        for (Coupon coupon : coupons)
                        {
                            coupon.setPartial(true);
                            catItemIds.add(coupon.getCouponId());
                            if (db.existsCouponWithId(coupon.getCouponId()))
                                db.updateCouponRow(coupon);
                            else
                                db.insertCouponRow(coupon);
                        }

                        // Removes stored coupons whose ids were not in this payload, so a coupon
                        // the server no longer sends disappears locally; the hash-based delete
                        // then removes rows on a hash Coupon.deleteAllWithWrongHashes rejects.
                        db.deleteCouponsWithIdsNotIn(catItemIds);

                        Coupon.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                    }
                    else if (modelType == AppConstants.kModelType.VOUCHER)
                    {
                        List<Voucher> vouchers = partials.getVouchers();
                        // Snapshot of stored vouchers keyed by voucher id, taken before any write
                        // in this loop, so the skip test below compares against the rows as they
                        // were when the pass started.
                        HashMap<String, Voucher> existingVouchers = Voucher.getAllHashMap(SmarterVGApplication.getContext());

                        String lastBlockHash = null;
                        boolean mismatchBlockHash = false;

                        for (Voucher voucher : vouchers)
                        {
                            voucher.setPartial(true);

                            // Detect differing block hashes, ignoring the "1111" placeholder hash
                            if (lastBlockHash == null)
                            {
                                if (!voucher.getBlockHash().equals("1111"))
                                {
                                    lastBlockHash = voucher.getBlockHash();
                                }
                            }
                            else if (!voucher.getBlockHash().equals("1111") && !voucher.getBlockHash().equals(lastBlockHash))
                            {
                                // Example: block hashes "1111", "x", "x", "y" in that order set
                                // lastBlockHash to "x" at the second voucher and raise the
                                // mismatch flag at the fourth; one differing hash is enough, and
                                // later vouchers cannot reset it.
                                mismatchBlockHash = true;
                            }

                            Voucher existingVoucher = existingVouchers.get(voucher.getVoucherId());
                            // Because setPartial(true) ran above, the incoming side is always
                            // partial here, so any stored voucher with an equal block hash is
                            // skipped; this keeps a stored full voucher on the same hash from
                            // being overwritten by partial fields.
                            if (existingVoucher != null && existingVoucher.getBlockHash().equals(voucher.getBlockHash()) && (!existingVoucher.isPartial() || voucher.isPartial()))
                            {
                                continue;
                            }
                            if (db.existsVoucherWithId(voucher.getVoucherId()))
                                db.updateVoucherRow(voucher);
                            else
                                db.insertVoucherRow(voucher);
                        }

                        Log.d("VOUCHER DELETE", "VOUCHER DELETE insertOrUpdatePartials");
                        // Pruning by hash runs only after every voucher has been written, so the
                        // rows just written are judged by the hashes they now carry.
                        Voucher.deleteAllWithWrongHashes(SmarterVGApplication.getContext());

                        if (mismatchBlockHash)
                        {
                            // Differing hashes inside one payload clear the stored blocks, so the
                            // next loadBlockHashes sees a null list and fetches from the server
                            // whatever the timestamp says.
                            UserManager2.removeModelBlocks();
                        }
                    }
                    else
                    {
                        // Category lists are looked up in the payload map by model type, and each
                        // item is written under the category type that modelTypeToCategoryType
                        // gives for it.
                        AppConstants.kCategoryType categoryType = DataLoader.getInstance().modelTypeToCategoryType(modelType);
                        List<CategoryItem> items = categories.get(modelType);
                        for (CategoryItem item : items)
                        {
                            // Every item is marked partial and written, with no hash comparison
                            // against an existing full row, unlike the voucher branch above.
                            item.setPartial(true);
                            if (db.existsCategoryWithId(item.getCategoryId()))
                                db.updateCategoryItemRow(item, DataLoader.this.modelTypeToCategoryType(modelType));
                            else
                                db.insertCategoryItemRow(item, DataLoader.this.modelTypeToCategoryType(modelType));
                        }

                        // Pruning is limited to this category type, so rows of other categories
                        // are not touched by this pass.
                        CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), categoryType);
                    }
                }
                // success receives -1, the value every success call in this class passes, so
                // callers learn only that the step finished, not how many rows changed.
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateFullCategoryItem(final CategoryItem item, final AppConstants.kModelType modelType, final TAction<Integer> success, final Action failure)
    {
        // Writes one full item on a worker thread and posts success back through the caller-thread
        // handler; there is no pruning pass, so other rows of the type stay as they are.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                // A model type with no category mapping is passed to the row methods as NONE.
                AppConstants.kCategoryType type = DataLoader.this.modelTypeToCategoryType(modelType);
                // Insert or update is chosen by category id alone, so a stored partial row with
                // this id is replaced by the full item.
                if (db.existsCategoryWithId(item.getCategoryId()))
                    db.updateCategoryItemRow(item, type);
                else
                    db.insertCategoryItemRow(item, type);
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateFullCategoryItems(final List<CategoryItem> items, final AppConstants.kModelType modelType, final TAction<Integer> success, final Action failure)
    {
        // Writes the full list of one type and then prunes that type by hash; this is the write
        // that lets loadFullCategoryItems count enough full rows on its next check.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                AppConstants.kCategoryType type = DataLoader.this.modelTypeToCategoryType(modelType);
                for (CategoryItem item : items)
                {
                    if (db.existsCategoryWithId(item.getCategoryId()))
                        db.updateCategoryItemRow(item, type);
                    else
                        db.insertCategoryItemRow(item, type);
                }
                // Runs after all writes, so the rows just written already carry the new hash when
                // the prune looks at them.
                CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), type);
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateFullVoucher(final Voucher item, final TAction<Integer> success, final Action failure)
    {
        // Upserts one full voucher by voucher id without the block-hash skip test the list writers
        // use, so a stored row with this id is always replaced.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                if (db.existsVoucherWithId(item.getVoucherId()))
                    db.updateVoucherRow(item);
                else
                    db.insertVoucherRow(item);
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateRooms(final List<Room> items, final TAction<Integer> success, final Action failure)
    {
        // Room, spa, pool, guide and coupon lists follow one pattern: an upsert by id on a worker
        // thread, then a hash prune, then success on the caller's thread.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                for (Room item : items)
                {
                    if (db.existsRoomWithId(item.getId()))
                        db.updateRoomRow(item);
                    else
                        db.insertRoomRow(item);
                }
                // Room.deleteAllWithWrongHashes takes no hotel id, so its scope is not limited by
                // the hotel whose rooms were just written.
                Room.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateSpas(final List<Spa> items, final TAction<Integer> success, final Action failure)
    {
        // Same pattern as insertOrUpdateRooms, keyed by Spa.getId.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                for (Spa item : items)
                {
                    // Existence is checked row by row, so each spa costs one lookup before its
                    // insert or update.
                    if (db.existsSpaWithId(item.getId()))
                        db.updateSpaRow(item);
                    else
                        db.insertSpaRow(item);
                }
                Spa.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdatePools(final List<Pool> items, final TAction<Integer> success, final Action failure)
    {
        // Same pattern for pools; an empty list writes nothing but still runs the hash prune and
        // posts success.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                for (Pool item : items)
                {
                    if (db.existsPoolWithId(item.getId()))
                        db.updatePoolRow(item);
                    else
                        db.insertPoolRow(item);
                }
                Pool.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateGuides(final List<Guide> items, final TAction<Integer> success, final Action failure)
    {
        // Writes the whole guide list; loadFullGuides later judges its freshness from the first
        // stored guide only.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                for (Guide item : items)
                {
                    if (db.existsGuideWithId(item.getId()))
                        db.updateGuideRow(item);
                    else
                        db.insertGuideRow(item);
                }
                Guide.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateCoupons(final List<Coupon> items, final TAction<Integer> success, final Action failure)
    {
        // Writes coupons fetched for one or several category items; unlike the partial path there
        // is no id-based delete, so coupons of other category items stay, and only the hash prune
        // removes rows.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                for (Coupon item : items)
                {
                    if (db.existsCouponWithId(item.getCouponId()))
                        db.updateCouponRow(item);
                    else
                        db.insertCouponRow(item);
                }
                Coupon.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    private void insertOrUpdateVouchers(final List<Voucher> items, final TAction<Integer> success, final Action failure)
    {
        // Writes vouchers for one category item with the same block-hash skip test and mismatch
        // check as the partial path, but without marking the items partial first.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
                // Read before any write, so the skip test compares against the rows as they were
                // when this pass started.
                HashMap<String, Voucher> existingVouchers = Voucher.getAllHashMap(context);
                String lastBlockHash = null;
                boolean mismatchBlockHash = false;
                for (Voucher item : items)
                {
                    // Detect differing block hashes, ignoring the "1111" placeholder hash
                    if (lastBlockHash == null)
                    {
                        if (!item.getBlockHash().equals("1111"))
                        {
                            lastBlockHash = item.getBlockHash();
                        }
                    }
                    else if (!item.getBlockHash().equals("1111") && !item.getBlockHash().equals(lastBlockHash))
                    {
                        mismatchBlockHash = true;
                    }

                    Voucher existingVoucher = existingVouchers.get(item.getVoucherId());
                    // Items here keep whatever partial flag the server sent. Example: a stored
                    // partial row on hash h and an incoming full voucher on h make both sides of
                    // the OR false, so the row is updated and becomes full; a stored full row on h
                    // is skipped whatever the incoming flag.
                    if (existingVoucher != null && existingVoucher.getBlockHash().equals(item.getBlockHash()) && (!existingVoucher.isPartial() || item.isPartial()))
                    {
                        continue;
                    }
                    if (db.existsVoucherWithId(item.getVoucherId()))
                        db.updateVoucherRow(item);
                    else
                        db.insertVoucherRow(item);
                }

                Log.d("VOUCHER DELETE", "VOUCHER DELETE insertOrUpdateVouchers");

                if (mismatchBlockHash)
                {
                    // Clearing the blocks makes the next loadBlockHashes fetch; because that fetch
                    // then finds no stored blocks to compare, it keeps the cached partial payload
                    // rather than clearing it.
                    UserManager2.removeModelBlocks();
                }

                if (success != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            success.execute(-1);
                        }
                    });
                }
            }
        });
    }

    /* Load Methods */

    private List<AppConstants.kModelType> getMissingFromDbPartials(List<AppConstants.kModelType> modelTypes)
    {
        List<ModelBlock> modelBlocks = UserManager2.getModelBlocks();
        // For each requested type, rows on a wrong hash are deleted first, then the count of rows
        // on the current hash is compared with the block's size; a differing count or a missing
        // block marks the type as missing. Example: a HOTEL block of size 120 with 118 stored rows
        // on its hash puts HOTEL in the result.
        List<AppConstants.kModelType> missingModelTypes = new ArrayList<>();
        for (AppConstants.kModelType modelType : modelTypes)
        {
            ModelBlock modelBlock = null;
            // Types outside this switch, such as ROOM, SPA, POOL, GUIDE or NONE, match no case and
            // are never reported missing.
            switch(modelType)
            {
                case COUPON:
                    // The delete runs on the calling thread before the count, so this method
                    // writes to the database as well as reading it.
                    Coupon.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (Coupon.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.COUPON);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.COUPON);
                    }
                    break;
                case VOUCHER:
                    Log.d("VOUCHER DELETE", "VOUCHER DELETE getMissingFromDbPartials");
                    Voucher.deleteAllWithWrongHashes(SmarterVGApplication.getContext());
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (Voucher.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.VOUCHER);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.VOUCHER);
                    }
                    break;
                case HOTEL:
                    // Each category case prunes only its own category type, but counts through
                    // CategoryItem.getCountForHash, which takes a hash and no type.
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.HOTEL);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.HOTEL);
                    }
                    break;
                case SHOW:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.SHOW);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.SHOW);
                    }
                    break;
                case ATTRACTION:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.ATTRACTION);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.ATTRACTION);
                    }
                    break;
                case CLUB:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.CLUB);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.CLUB);
                    }
                    break;
                case MUSEUM:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.MUSEUM);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.MUSEUM);
                    }
                    break;
                case DINING:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.DINING);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.DINING);
                    }
                    break;
                case QUICKBITE:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.QUICKBITE);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.QUICKBITE);
                    }
                    break;
                case BOWLING:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.BOWLING);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.BOWLING);
                    }
                    break;
                case MOVIETHEATER:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.MOVIETHEATER);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.MOVIETHEATER);
                    }
                    break;
                case SHOPPING:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.SHOPPING);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.SHOPPING);
                    }
                    break;
                case TOUR:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.TOUR);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.TOUR);
                    }
                    break;
                case ARENA:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.ARENA);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.ARENA);
                    }
                    break;
                case SHOWROOM:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.SHOWROOM);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.SHOWROOM);
                    }
                    break;
                case STADIUM:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.STADIUM);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.STADIUM);
                    }
                    break;
                case THEATER:
                    CategoryItem.deleteAllForTypeWithWrongHashes(SmarterVGApplication.getContext(), modelTypeToCategoryType(modelType));
                    modelBlock = UserManager2.getModelBlockForType(modelType);
                    if (modelBlock != null)
                    {
                        if (CategoryItem.getCountForHash(SmarterVGApplication.getContext(), modelBlock.getHash()) != modelBlock.getSize())
                        {
                            missingModelTypes.add(AppConstants.kModelType.THEATER);
                        }
                    }
                    else
                    {
                        missingModelTypes.add(AppConstants.kModelType.THEATER);
                    }
                    // Every category case repeats the HOTEL steps with its own type; a new
                    // category needs a case here as well as in modelTypeToCategoryType.
                    break;
            }
        }
        return missingModelTypes;
    }

    /**
     * Ensures a stored block list no older than 1800 seconds, fetching only when needed, then
     * calls success with -1. It is the first step of most public loads and is also what each timer
     * tick runs.
     */
    public void loadBlockHashes(final TAction<Integer> success)
    {
        // On fetch failure, schedules this same call 2000 ms later on a handler for the current
        // thread; there is no attempt counter, so it keeps trying every 2 seconds until a fetch
        // succeeds.
        final Action retry = new Action()
        {
            @Override
            public void execute()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DataLoader.this.loadBlockHashes(success);
                    }
                }, 2000);
            }
        };

        List<ModelBlock> currentModelBlocks = UserManager2.getModelBlocks();
        Date currentModelBlocksDate = UserManager2.getModelBlocksTimestamp();
        // Starts true so that a missing timestamp means a refresh.
        boolean forceRefresh = true;
        if (currentModelBlocksDate != null)
        {
            long secondsDifference = Utils.DateUtils.secondsBetweenDates(currentModelBlocksDate, new Date());
            // Math.abs also counts a timestamp up to 1800 seconds ahead of the clock as fresh.
            // Example: blocks stored 1200 seconds ago are kept; at 1860 seconds they are fetched
            // again.
            if (Math.abs(secondsDifference) < 1800L)
            {
                forceRefresh = false;
            }
        }

        // Either condition alone triggers the fetch, so blocks cleared by removeModelBlocks are
        // fetched again even right after a fresh timestamp.
        if (currentModelBlocks == null || forceRefresh)
        {
            // The model blocks are missing or stale, so load them from the API
            loadBlockHashesFromApi(new Action()
            {
                @Override
                public void execute()
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
            }, retry);
        }
        else
        {
            // The stored blocks are used as they are, and success runs synchronously on this
            // thread before the method returns.
            if (success != null)
            {
                success.execute(-1);
            }
        }
    }

    /**
     * Brings stored partial rows for the given types up to date: it refreshes the blocks, finds
     * types whose stored count differs from the block size, reuses or refetches the cached
     * payload, and then writes it in the background.
     */
    public void loadPartials(final List<AppConstants.kModelType> modelTypes, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                // Retries restart at loadPartials, so a failed payload fetch or a null payload
                // redoes the block check and the missing-type scan as well.
                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadPartials(modelTypes, success);
                            }
                        }, 2000);
                    }
                };

                // Also prunes wrong-hash rows for every requested type as a side effect, before
                // any fetch is decided.
                List<AppConstants.kModelType> finalModelTypes = DataLoader.this.getMissingFromDbPartials(modelTypes);

                // When every requested type already matches its block size, no network call or
                // background write happens and success fires at once.
                if (finalModelTypes == null || finalModelTypes.size() == 0)
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                    return;
                }

                PartialReturnObject partials = UserManager2.getPartials();
                boolean partialsExpired = false;
                if (partials != null)
                {
                    // The cached payload is judged type by type from the block hash of each list's
                    // first element, and the loop stops at the first stale type.
                    for (AppConstants.kModelType modelType : finalModelTypes)
                    {
                        if (partialsExpired)
                            break;
                        ModelBlock currentHash = UserManager2.getModelBlockForType(modelType);
                        switch(modelType)
                        {
                            case COUPON:
                                List<Coupon> currentDataCoupon = partials.getCoupons();
                                // Example: if the coupon block now has hash "h2" and the first
                                // cached coupon carries "h1", partialsExpired turns true and the
                                // whole payload is fetched again.
                                Coupon c1 = currentDataCoupon.get(0);
                                if (c1.getBlockHash().equals(currentHash.getHash()))
                                {
                                    // All good, keep it going
                                }
                                else
                                {
                                    partialsExpired = true;
                                }
                                break;
                            case VOUCHER:
                                List<Voucher> currentDataVoucher = partials.getVouchers();
                                Voucher v1 = currentDataVoucher.get(0);
                                if (v1.getBlockHash().equals(currentHash.getHash()))
                                {
                                    // All good, keep it going
                                }
                                else
                                {
                                    partialsExpired = true;
                                }
                                break;
                            default:
                                // Category types look up their own list in the payload map by
                                // model type.
                                Map<AppConstants.kModelType, List<CategoryItem>> currentData = partials.getCategories();
                                List<CategoryItem> currentDataCategoryItem = currentData.get(modelType);
                                CategoryItem ci1 = currentDataCategoryItem.get(0);
                                if (ci1.getBlockHash().equals(currentHash.getHash()))
                                {
                                    // All good, keep it going
                                }
                                else
                                {
                                    partialsExpired = true;
                                }
                                break;
                        }
                    }
                }

                // A fresh fetch replaces the cache and then writes it; both paths write only
                // finalModelTypes, not every type the caller asked for.
                if (partials == null || partialsExpired)
                {
                    DataLoader.this.loadPartialsFromApi(new Action()
                    {
                        @Override
                        public void execute()
                        {
                            DataLoader.this.insertOrUpdatePartials(finalModelTypes, success, retry);
                        }
                    }, retry);
                }
                else
                {
                    DataLoader.this.insertOrUpdatePartials(finalModelTypes, success, retry);
                }
            }
        });
    }

    /**
     * Makes sure one category item is stored in full on the current block hash, fetching and
     * writing just that item when it is not.
     */
    public void loadFullCategoryItem(final AppConstants.kModelType modelType, final Integer categoryId, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadFullCategoryItem(modelType, categoryId, success);
                            }
                        }, 2000);
                    }
                };

                // Read after loadBlockHashes has run, so it reflects the latest stored block list.
                ModelBlock currentHash = UserManager2.getModelBlockForType(modelType);
                CategoryItem item = CategoryItem.getForId(SmarterVGApplication.getContext(), categoryId);
                boolean itemExpired = false;
                if (item != null)
                {
                    // A stored item is reused only when it is full and on the current hash; a
                    // partial row or one on an older hash is fetched again even though it exists.
                    if (!item.isPartial() && item.getBlockHash().equals(currentHash.getHash()))
                    {
                        // All good, keep it going
                    }
                    else
                    {
                        itemExpired = true;
                    }
                }
                else
                {
                    itemExpired = true;
                }

                if (itemExpired)
                {
                    DataLoader.this.loadFullCategoryItemFromApi(modelType, categoryId, new TAction<CategoryItem>()
                    {
                        @Override
                        public void execute(CategoryItem categoryItem)
                        {
                            // The fetched item goes straight to the writer, which posts success
                            // once the row is stored.
                            DataLoader.this.insertOrUpdateFullCategoryItem(categoryItem, modelType, success, retry);
                        }
                    }, retry);
                }
                else
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
            }
        });
    }

    /**
     * Loads every item of one type in full unless the database already holds as many full rows on
     * the block's hash as the block's size.
     */
    public void loadFullCategoryItems(final AppConstants.kModelType modelType, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadFullCategoryItems(modelType, success);
                            }
                        }, 2000);
                    }
                };

                ModelBlock currentHash = UserManager2.getModelBlockForType(modelType);
                // Counts full rows by hash, with no type filter. Example: block size 50 and 50
                // full rows on that hash returns at once; 49 rows fetch the whole type again.
                long nonPartialCountForHash = CategoryItem.getNonPartialCountForHash(SmarterVGApplication.getContext(), currentHash.getHash());
                if (nonPartialCountForHash == currentHash.getSize())
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
                else
                {
                    // The whole type is fetched even when only one row is missing; the writer then
                    // prunes the type by hash.
                    DataLoader.this.loadFullCategoryItemsFromApi(modelType, new TAction<List<CategoryItem>>()
                    {
                        @Override
                        public void execute(List<CategoryItem> categoryItems)
                        {
                            DataLoader.this.insertOrUpdateFullCategoryItems(categoryItems, modelType, success, retry);
                        }
                    }, retry);
                }
            }
        });
    }

    /**
     * Same flow as loadFullCategoryItem, keyed by a string voucher id and the VOUCHER block.
     */
    public void loadFullVoucher(final String voucherId, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadFullVoucher(voucherId, success);
                            }
                        }, 2000);
                    }
                };

                ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.VOUCHER);
                Voucher item = Voucher.getForId(SmarterVGApplication.getContext(), voucherId);
                boolean itemExpired = false;
                if (item != null)
                {
                    // A stored voucher is reused only when it is full and on the current voucher
                    // hash.
                    if (!item.isPartial() && item.getBlockHash().equals(currentHash.getHash()))
                    {
                        // All good, keep it going
                    }
                    else
                    {
                        itemExpired = true;
                    }
                }
                else
                {
                    itemExpired = true;
                }

                if (itemExpired)
                {
                    DataLoader.this.loadFullVoucherFromApi(voucherId, new TAction<Voucher>()
                    {
                        @Override
                        public void execute(Voucher voucher)
                        {
                            DataLoader.this.insertOrUpdateFullVoucher(voucher, success, retry);
                        }
                    }, retry);
                }
                else
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
            }
        });
    }

    /**
     * Unlike the category loaders, this does not refresh block hashes first. It uses whatever ROOM
     * block is stored, and a missing block counts as a changed one.
     */
    public void loadRoomsForHotel(final Integer categoryId, final TAction<Integer> success)
    {
        // The retry re-runs only this method, since it does no block refresh of its own.
        final Action retry = new Action()
        {
            @Override
            public void execute()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DataLoader.this.loadRoomsForHotel(categoryId, success);
                    }
                }, 2000);
            }
        };

        ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.ROOM);
        List<Room> rooms = Room.getForCategoryId(SmarterVGApplication.getContext(), categoryId);

        boolean needsReload = false;
        if (rooms != null)
        {
            for (Room room : rooms)
            {
                // One room on a different hash, or no ROOM block at all, is enough to fetch the
                // hotel's whole room list again.
                if (currentHash == null || !room.getBlockHash().equals(currentHash.getHash()))
                {
                    needsReload = true;
                    break;
                }
            }
        }
        else
        {
            needsReload = true;
        }

        // An empty stored list also reloads, even though the loop above left needsReload false.
        // Example: zero stored rooms give size 0, so the fetch path runs.
        if (rooms != null && rooms.size() > 0 && !needsReload)
        {
            if (success != null)
                success.execute(-1);
            return;
        }

        DataLoader.this.loadRoomsFromApi(categoryId, new TAction<List<Room>>()
        {
            @Override
            public void execute(List<Room> rooms)
            {
                DataLoader.this.insertOrUpdateRooms(rooms, success, retry);
            }
        }, retry);
    }

    /**
     * Reuses the hotel's stored spa only when one exists and its hash equals the stored SPA
     * block's hash; otherwise fetches and writes the hotel's spa list. It does not refresh block
     * hashes first, so the stored block is compared as it is.
     */
    public void loadSpasForHotel(final Integer categoryId, final TAction<Integer> success)
    {
        final Action retry = new Action()
        {
            @Override
            public void execute()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DataLoader.this.loadSpasForHotel(categoryId, success);
                    }
                }, 2000);
            }
        };

        ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.SPA);
        Spa spa = Spa.getForCategoryId(SmarterVGApplication.getContext(), categoryId);

        // Starts true so that having no stored spa leads to a fetch.
        boolean needsReload = true;
        if (spa != null)
        {
            // A missing SPA block counts as changed, so the spa is fetched again.
            needsReload = currentHash == null || !spa.getBlockHash().equals(currentHash.getHash());
        }

        if (spa != null && !needsReload)
        {
            if (success != null)
                success.execute(-1);
            return;
        }

        DataLoader.this.loadSpasFromApi(categoryId, new TAction<List<Spa>>()
        {
            @Override
            public void execute(List<Spa> spas)
            {
                DataLoader.this.insertOrUpdateSpas(spas, success, retry);
            }
        }, retry);
    }

    /**
     * Pool counterpart of loadSpasForHotel: a single stored pool for the hotel is checked against
     * the POOL block.
     */
    public void loadPoolsForHotel(final Integer categoryId, final TAction<Integer> success)
    {
        final Action retry = new Action()
        {
            @Override
            public void execute()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DataLoader.this.loadPoolsForHotel(categoryId, success);
                    }
                }, 2000);
            }
        };

        ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.POOL);
        Pool pool = Pool.getForCategoryId(SmarterVGApplication.getContext(), categoryId);

        boolean needsReload = true;
        if (pool != null)
        {
            // Example: stored pool hash "p1" and block hash "p2" give needsReload true and a
            // fetch; equal hashes return success with -1 at once.
            needsReload = currentHash == null || !pool.getBlockHash().equals(currentHash.getHash());
        }

        if (pool != null && !needsReload)
        {
            if (success != null)
                success.execute(-1);
            return;
        }

        DataLoader.this.loadPoolsFromApi(categoryId, new TAction<List<Pool>>()
        {
            @Override
            public void execute(List<Pool> pools)
            {
                DataLoader.this.insertOrUpdatePools(pools, success, retry);
            }
        }, retry);
    }

    /**
     * Loads the guide list unless the stored guides are on the current GUIDE block hash; guides
     * take no id, so the whole list is kept or fetched together.
     */
    public void loadFullGuides(final TAction<Integer> success)
    {
        final Action retry = new Action()
        {
            @Override
            public void execute()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DataLoader.this.loadFullGuides(success);
                    }
                }, 2000);
            }
        };

        ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.GUIDE);
        List<Guide> guides = Guide.getAll(SmarterVGApplication.getContext());

        boolean needsReload = true;
        if (guides != null)
        {
            // Only the first stored guide's hash is compared, so the list is treated as fresh or
            // stale as one unit.
            needsReload = currentHash == null || !guides.get(0).getBlockHash().equals(currentHash.getHash());
        }

        if (guides != null && !needsReload)
        {
            if (success != null)
                success.execute(-1);
            return;
        }

        DataLoader.this.loadGuidesFromApi(new TAction<List<Guide>>()
        {
            @Override
            public void execute(List<Guide> guides)
            {
                DataLoader.this.insertOrUpdateGuides(guides, success, retry);
            }
        }, retry);
    }

    /**
     * Fetches coupons for one category item when any stored coupon for it is partial or on a
     * different hash from the COUPON block.
     */
    public void loadCouponsForCategory(final Integer categoryId, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadCouponsForCategory(categoryId, success);
                            }
                        }, 2000);
                    }
                };

                ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.COUPON);
                List<Integer> categoryIds = new ArrayList<>();
                // Wrapped in a one-item list so Coupon.getAllForCategoryIds can serve both coupon
                // loaders.
                categoryIds.add(categoryId);
                List<Coupon> coupons = Coupon.getAllForCategoryIds(SmarterVGApplication.getContext(), categoryIds);
                boolean needsReload = false;
                // If no coupons are stored for the id, the loop does not run, needsReload stays
                // false, and success fires without a fetch.
                for (Coupon coupon : coupons)
                {
                    if (!coupon.getBlockHash().equals(currentHash.getHash()))
                    {
                        needsReload = true;
                        break;
                    }
                    else if (coupon.isPartial())
                    {
                        needsReload = true;
                        break;
                    }
                }

                if (needsReload)
                {
                    DataLoader.this.loadCouponsFromApi(categoryId, new TAction<List<Coupon>>()
                    {
                        @Override
                        public void execute(List<Coupon> coupons)
                        {
                            DataLoader.this.insertOrUpdateCoupons(coupons, success, retry);
                        }
                    }, retry);
                }
                else
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
            }
        });
    }

    /**
     * List form of loadCouponsForCategory: one query over all ids, and one fetch covering all of
     * them when any stored coupon is stale or partial.
     */
    public void loadCouponsForCategories(final List<Integer> categoryIds, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadCouponsForCategories(categoryIds, success);
                            }
                        }, 2000);
                    }
                };

                ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.COUPON);
                // With no stored coupons for these ids the loop is skipped and success runs
                // without a fetch.
                List<Coupon> coupons = Coupon.getAllForCategoryIds(SmarterVGApplication.getContext(), categoryIds);
                boolean needsReload = false;
                for (Coupon coupon : coupons)
                {
                    if (!coupon.getBlockHash().equals(currentHash.getHash()))
                    {
                        needsReload = true;
                        break;
                    }
                    else if (coupon.isPartial())
                    {
                        needsReload = true;
                        break;
                    }
                }

                if (needsReload)
                {
                    DataLoader.this.loadCouponsFromApi(categoryIds, new TAction<List<Coupon>>()
                    {
                        @Override
                        public void execute(List<Coupon> coupons)
                        {
                            DataLoader.this.insertOrUpdateCoupons(coupons, success, retry);
                        }
                    }, retry);
                }
                else
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
            }
        });
    }

    /**
     * Fetches one category item's vouchers when any checked voucher is partial or on a different
     * hash from the VOUCHER block.
     */
    public void loadVouchersForCategory(final Integer categoryId, final TAction<Integer> success)
    {
        loadBlockHashes(new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {

                final Action retry = new Action()
                {
                    @Override
                    public void execute()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataLoader.this.loadVouchersForCategory(categoryId, success);
                            }
                        }, 2000);
                    }
                };

                ModelBlock currentHash = UserManager2.getModelBlockForType(AppConstants.kModelType.VOUCHER);
                // Only the vouchers returned by getAllValidAndActiveForCategoryId are checked, so
                // other stored vouchers for the item never trigger a reload.
                List<Voucher> vouchers = Voucher.getAllValidAndActiveForCategoryId(SmarterVGApplication.getContext(), categoryId);
                boolean needsReload = false;
                for (Voucher voucher : vouchers)
                {
                    if (!voucher.getBlockHash().equals(currentHash.getHash()))
                    {
                        needsReload = true;
                        break;
                    }
                    else if (voucher.isPartial())
                    {
                        needsReload = true;
                        break;
                    }
                }

                if (needsReload)
                {
                    DataLoader.this.loadVouchersFromApi(categoryId, new TAction<List<Voucher>>()
                    {
                        @Override
                        public void execute(List<Voucher> vouchers)
                        {
                            // Writes through insertOrUpdateVouchers, whose skip test keeps stored
                            // full vouchers that are on the same hash.
                            DataLoader.this.insertOrUpdateVouchers(vouchers, success, retry);
                        }
                    }, retry);
                }
                else
                {
                    if (success != null)
                    {
                        success.execute(-1);
                    }
                }
            }
        });
    }

    /**
     * Static, so it runs without the shared instance; all removals go through one editor.
     */
    public static void clearCompletedFetches()
    {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = defaultSharedPrefs.edit();

        editor.remove(KEY_DATA_LOADER_HOTELS);
        editor.remove(KEY_DATA_LOADER_SHOWS);
        editor.remove(KEY_DATA_LOADER_ATTRACTIONS);
        editor.remove(KEY_DATA_LOADER_DINING);
        editor.remove(KEY_DATA_LOADER_QUICKBITES);
        editor.remove(KEY_DATA_LOADER_BOWLING);
        editor.remove(KEY_DATA_LOADER_MOVIETHEATERS);
        editor.remove(KEY_DATA_LOADER_SHOPPING);
        editor.remove(KEY_DATA_LOADER_MUSEUMS);
        editor.remove(KEY_DATA_LOADER_NIGHTLIFE);
        editor.remove(KEY_DATA_LOADER_TOURS);
        editor.remove(KEY_DATA_LOADER_ARENAS);
        editor.remove(KEY_DATA_LOADER_SHOWROOMS);
        editor.remove(KEY_DATA_LOADER_STADIUMS);
        editor.remove(KEY_DATA_LOADER_THEATERS);
        editor.remove(KEY_DATA_LOADER_COUPONS);

        // commit writes synchronously on the calling thread, so the keys are gone by the time this
        // method returns.
        editor.commit();
    }

    /**
     * Starts background loading: partials for thirteen types, then full items for fourteen types
     * once the partials are written, and the periodic block refresh.
     */
    public void preloadDataInBackground()
    {
        // HOTEL and SHOW are not in this partial list but are in the full-item list below; TOUR is
        // in this list but not in that one.
        List<AppConstants.kModelType> modelTypes = new ArrayList<>();
        modelTypes.add(AppConstants.kModelType.DINING);
        modelTypes.add(AppConstants.kModelType.QUICKBITE);
        modelTypes.add(AppConstants.kModelType.CLUB);
        modelTypes.add(AppConstants.kModelType.MUSEUM);
        modelTypes.add(AppConstants.kModelType.TOUR);
        modelTypes.add(AppConstants.kModelType.ATTRACTION);
        modelTypes.add(AppConstants.kModelType.BOWLING);
        modelTypes.add(AppConstants.kModelType.MOVIETHEATER);
        modelTypes.add(AppConstants.kModelType.SHOPPING);
        modelTypes.add(AppConstants.kModelType.ARENA);
        modelTypes.add(AppConstants.kModelType.SHOWROOM);
        modelTypes.add(AppConstants.kModelType.STADIUM);
        modelTypes.add(AppConstants.kModelType.THEATER);
        // Runs on the shared instance from getInstance rather than on this, even if this method is
        // called on another loader.
        DataLoader.getInstance().loadPartials(modelTypes, new TAction<Integer>()
        {
            @Override
            public void execute(Integer data)
            {
                // Each call passes null as success, so nothing is told when a type finishes; the
                // fourteen loads run independently, each first running loadBlockHashes, which
                // fetches only when the stored blocks are missing or 1800 seconds old.
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.HOTEL, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.SHOW, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.DINING, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.QUICKBITE, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.ATTRACTION, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.CLUB, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.MUSEUM, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.BOWLING, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.MOVIETHEATER, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.SHOPPING, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.ARENA, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.SHOWROOM, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.STADIUM, null);
                DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.THEATER, null);
            }
        });

        // Called right away rather than from the success callback, so the timer starts even while
        // the partial load is still in flight or retrying.
        getInstance().startUpdates();
    }

    /**
     * Maps each of the fifteen category model types to the category type of the same name; COUPON,
     * VOUCHER, ROOM, SPA, POOL, GUIDE and any other model type give NONE.
     */
    public AppConstants.kCategoryType modelTypeToCategoryType(AppConstants.kModelType modelType)
    {
        AppConstants.kCategoryType type = AppConstants.kCategoryType.NONE;
        switch (modelType)
        {
            case HOTEL:
                type = AppConstants.kCategoryType.HOTEL;
                break;
            case SHOW:
                type = AppConstants.kCategoryType.SHOW;
                break;
            case ATTRACTION:
                type = AppConstants.kCategoryType.ATTRACTION;
                break;
            case CLUB:
                type = AppConstants.kCategoryType.CLUB;
                break;
            case MUSEUM:
                type = AppConstants.kCategoryType.MUSEUM;
                break;
            case DINING:
                type = AppConstants.kCategoryType.DINING;
                break;
            case QUICKBITE:
                type = AppConstants.kCategoryType.QUICKBITE;
                break;
            case BOWLING:
                type = AppConstants.kCategoryType.BOWLING;
                break;
            case MOVIETHEATER:
                type = AppConstants.kCategoryType.MOVIETHEATER;
                break;
            case SHOPPING:
                type = AppConstants.kCategoryType.SHOPPING;
                break;
            case TOUR:
                type = AppConstants.kCategoryType.TOUR;
                break;
            case ARENA:
                type = AppConstants.kCategoryType.ARENA;
                break;
            case SHOWROOM:
                type = AppConstants.kCategoryType.SHOWROOM;
                break;
            case STADIUM:
                type = AppConstants.kCategoryType.STADIUM;
                break;
            case THEATER:
                type = AppConstants.kCategoryType.THEATER;
                break;
        }
        return type;
    }

    /**
     * Inverse of modelTypeToCategoryType over the same fifteen names; any other category type,
     * NONE included, gives the model type NONE. Example: TOUR maps to TOUR and back again.
     */
    public AppConstants.kModelType categoryTypeToModelType(AppConstants.kCategoryType categoryType)
    {
        AppConstants.kModelType type = AppConstants.kModelType.NONE;
        switch (categoryType)
        {
            case HOTEL:
                type = AppConstants.kModelType.HOTEL;
                break;
            case SHOW:
                type = AppConstants.kModelType.SHOW;
                break;
            case ATTRACTION:
                type = AppConstants.kModelType.ATTRACTION;
                break;
            case CLUB:
                type = AppConstants.kModelType.CLUB;
                break;
            case DINING:
                type = AppConstants.kModelType.DINING;
                break;
            case QUICKBITE:
                type = AppConstants.kModelType.QUICKBITE;
                break;
            case BOWLING:
                type = AppConstants.kModelType.BOWLING;
                break;
            case MOVIETHEATER:
                type = AppConstants.kModelType.MOVIETHEATER;
                break;
            case SHOPPING:
                type = AppConstants.kModelType.SHOPPING;
                break;
            case MUSEUM:
                type = AppConstants.kModelType.MUSEUM;
                break;
            case TOUR:
                type = AppConstants.kModelType.TOUR;
                break;
            case ARENA:
                type = AppConstants.kModelType.ARENA;
                break;
            case SHOWROOM:
                type = AppConstants.kModelType.SHOWROOM;
                break;
            case STADIUM:
                type = AppConstants.kModelType.STADIUM;
                break;
            case THEATER:
                type = AppConstants.kModelType.THEATER;
                break;
        }
        return type;
    }

    /**
     * Schedules loadBlockHashes(null) on a Timer thread every 840000 ms, with the first run after
     * one full period. Since loadBlockHashes fetches only at 1800 seconds, blocks fetched as the
     * timer starts are kept at the 14- and 28-minute ticks and fetched again at the 42-minute
     * tick.
     */
    public void startUpdates()
    {
        timer = new Timer();
        // Local TimerTask that reaches the enclosing loader through DataLoader.this.
        class Update extends TimerTask
        {
            @Override
            public void run()
            {
                DataLoader.this.loadBlockHashes(null);
            }
        }
        Update timerTask = new Update();
        // Timer.schedule with a period is fixed-delay, so each interval is counted from when the
        // previous run actually started, and a late run pushes later ones back.
        timer.schedule(timerTask, 14 * 60 * 1000, 1 * 14 * 60 * 1000);
    }

    /* Classes */

    public static class PartialReturnObject
    {
        /**
         * Category lists keyed by model type; loadPartials and insertOrUpdatePartials each read
         * one list per requested type from this map.
         */
        private Map<AppConstants.kModelType, List<CategoryItem>> categories;
        /**
         * Coupons and vouchers are kept outside the category map; loadPartials checks only the
         * first element of each for staleness.
         */
        private List<Coupon> coupons;
        private List<Voucher> vouchers;

        /**
         * Stores the three references it is given, with no copying or null checks.
         */
        public PartialReturnObject(Map<AppConstants.kModelType, List<CategoryItem>> categories, List<Coupon> coupons, List<Voucher> vouchers)
        {
            this.categories = categories;
            this.coupons = coupons;
            this.vouchers = vouchers;
        }

        /**
         * Returns the stored map itself, not a copy.
         */
        public Map<AppConstants.kModelType, List<CategoryItem>> getCategories()
        {
            return categories;
        }

        public List<Coupon> getCoupons()
        {
            return coupons;
        }

        public List<Voucher> getVouchers()
        {
            return vouchers;
        }
    }
}
