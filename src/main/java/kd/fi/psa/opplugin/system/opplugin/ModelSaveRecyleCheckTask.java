/*
 * Waits in the background until a model's table and its _bak copy hold the same f_count total,
 * then releases the model's save lock. run polls isComplete up to MAX_V times, two seconds apart.
 * isComplete asks compareSum to sum both tables over the route fixed in the constructor.
 */
package kd.fi.psa.opplugin.system.opplugin;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;

public class ModelSaveRecyleCheckTask implements Runnable {


    /**
     * At 2000 ms per pause, 1000 checks wait about 2000 seconds at most; after the last mismatch
     * run returns without calling unLock.
     */
    private final static int MAX_V = 1000;

    private final DataSyncModel model;

    private final DBRoute dbRoute;

    public ModelSaveRecyleCheckTask(DataSyncModel model) {
        this.model = model;
        this.dbRoute = DBRoute.of(model.getModeldesigner().getDataBaseType().getDBRoute());
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < MAX_V; i++) {
                if (isComplete()) {
                    model.unLock(ModelLockType.LOCK_SAVE_MODEL);
                    break;
                }
                Thread.sleep(2000);
            }
        } catch (Exception ex) {
            // Any exception, including an interrupt during the sleep, is logged and ends the
            // polling.
            LogFactory.getLog(ModelSaveRecyleCheckTask.class).error("[faf]model,save recyle check task", ex);
        }
    }

    private boolean isComplete() {
        return compareSum(model.getEntitynumber());
    }


    public boolean compareSum(String tableName){
        Long sum1 = queryLong(dbRoute, String.format("select sum(f_count) from t_%s", tableName));
        Long sum2 = queryLong(dbRoute, String.format("select sum(f_count) from t_%s_bak", tableName));
        return sum1.equals(sum2);
    }

    private Long queryLong(DBRoute dbRoute, String sql){
        return DB.query(dbRoute, sql, rs -> {
            if(rs.next()){
                return rs.getLong(1);
            }
            // A query that returns no row yields 0 rather than null.
            return 0L;
        });
    }

}
