/*
 * Opens the app's SQLite database through OrmLite, builds its tables when the file is new,
 * migrates older schemas on upgrade, and hands out one cached DAO per entity class. Android's
 * open-helper machinery calls onCreate for a new file, or onUpgrade when the stored schema version
 * is below the one given to the constructor. Both methods work through the connection source
 * passed to them. onCreate creates the table for every entity that has a DAO field, then records
 * the app version code through getDbVersionDao. Each getter fills its field on first use and
 * returns that same DAO afterwards, and onUpgrade uses several getters to run raw ALTER TABLE
 * statements.
 */
package com.elvarix.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elvarix.config.Config;
import com.elvarix.model.db.AlarmItem;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.CommunicationRecord;
import com.elvarix.model.db.ContinuousGlucose;
import com.elvarix.model.db.DataUpdateRecord;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.DbVersion;
import com.elvarix.model.db.DoctorInfo;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.db.Family;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabCheckGroup;
import com.elvarix.model.db.LabCheckItem;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.LabReportItem;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.MedicineUseState;
import com.elvarix.model.db.PlanGenHistory;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.model.db.UserLocalInfo;
import com.elvarix.model.db.ValueUnit;
import com.elvarix.model.db.XFUnderstandResultItem;
import com.elvarix.model.db.ZionUnit;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Extends OrmLite's Android helper, so getDao and the connection source come from the base class.
 * Every DAO field below starts as null and is set only by its own getter.
 */
public class DatabaseOpenHelperZion extends OrmLiteSqliteOpenHelper {
    /**
     * Schema version handed to the open helper. Android compares it with the version stored in the
     * file to decide whether to run onCreate, onUpgrade or neither.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Name of the database file in the app's private database directory. Changing it makes the
     * helper open a new, empty file and run onCreate.
     */
    private static final String DATABASE_NAME = "ZionYSF.txt";
    // 保存用户个人信息、医生条件信息的表的表
    private Dao<UserDataUpContent, String> userInforDao;
    // 提醒表
    private Dao<AlarmItem, Integer> alarmItemDao;
    // 事件表
    private Dao<EventZion, String> eventZionDao;
    // 事件记录表
    private Dao<EventContent, Integer> eventContentDao;
    // 情绪表
    private Dao<Emotion, Integer> emotionDao;
    // 用药表
    private Dao<MedicineDose, Integer> medicineDoseDao;
    // 用户本地信息
    private Dao<UserLocalInfo, String> userLocalInfoDao;
    // 医生信息
    private Dao<DoctorInfo, Integer> doctorInfoDao;
    // 远程咨询记录
    private Dao<CommunicationRecord, String> communicationRecordDao;
    // 远程咨询问答
    private Dao<CommunicationChat, String> communicationChatDao;
    // 方案
    private Dao<Plan_Whole, String> planWholeDao;
    // 方案模板
    private Dao<Plan_Template, String> planTemplateDao;
    // 方案细节
    private Dao<Plan_Detail, String> planDetailDao;
    // 检查报告图片
    private Dao<CheckPicReport, Integer> checkPicReportDao;
    // 药品
    private Dao<Medicine, Integer> medicineDao;
    // 检测指标
    private Dao<ExamineGoal, Integer> examineGoalDao;
    // 方案操作记录
    private Dao<PlanGenHistory, Integer> planGenHistoryDao;
    //数据库版本信息
    private Dao<DbVersion, Integer> dbVersionDao;
    //饮食表
    private Dao<FoodContent, String> foodContentDao;
    //家庭成员
    private Dao<Family, Integer> myFamilyDao;
    //离线上传记录
    private Dao<DataUploadRecord, String> dataUploadRecordDao;

    /**
     * DAO for XFUnderstandResultItem rows, keyed by String. Its table comes from onCreate or, on
     * upgrade, from the oldVersion < 17 step.
     */
    private Dao<XFUnderstandResultItem, String> xfUnderstandResultItemDao;

    /**
     * DAO for TimePoint rows, keyed by String. On upgrade, the table is created in the oldVersion
     * < 19 step.
     */
    private Dao<TimePoint, String> timePointDao;
    // 连续血糖
    private Dao<ContinuousGlucose, String> continuousGlucoseDao;

    /**
     * DAO for Meal rows, keyed by String. On upgrade, the table is created in the oldVersion < 23
     * step together with its related tables.
     */
    private Dao<Meal, String> mealDao;

    /**
     * DAO for MealItem rows, keyed by Integer, unlike Meal. On upgrade, the table comes from the <
     * 23 step.
     */
    private Dao<MealItem, Integer> mealItemDao;

    /**
     * DAO for ValueUnit rows, keyed by Integer. On upgrade, the table comes from the < 23 step.
     */
    private Dao<ValueUnit, Integer> valueUnitDao;

    /**
     * DAO for ZionUnit rows, keyed by Integer. On upgrade, the table comes from the < 23 step.
     */
    private Dao<ZionUnit, Integer> zionUnitDao;

    /**
     * DAO for Food rows, keyed by String. This is a different table from FoodContent.
     */
    private Dao<Food, String> foodDao;

    /**
     * DAO for DataUpdateRecord rows, keyed by String. This is a different table from
     * DataUploadRecord.
     */
    private Dao<DataUpdateRecord, String> dataUpdateRecordDao;

    /**
     * DAO for LabCheckGroup rows. On upgrade, the four lab tables are created together in the < 26
     * step.
     */
    private Dao<LabCheckGroup, String> labCheckGroupDao;

    private Dao<LabCheckItem, String> labCheckItemDao;

    /**
     * DAO for LabReport rows, keyed by String. On upgrade, the table comes from the < 26 step.
     */
    private Dao<LabReport, String> labReportDao;

    private Dao<LabReportItem, String> labReportItemDao;

    /**
     * DAO for MedicineUseState rows, keyed by String. On upgrade, the table comes from the < 27
     * step.
     */
    private Dao<MedicineUseState,String> medicineUseStateDao;

    /**
     * Passes null as the cursor factory, so SQLite's default cursors are used. The file is not
     * opened until a database is first requested, and onCreate or onUpgrade runs at that moment.
     */
    public DatabaseOpenHelperZion(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, for a file with no tables yet. The tables are created one by one inside a single
     * try. If any createTable throws, the rest of the list and the DbVersion row are skipped, and
     * because the exception is caught here the open still completes.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        //第一次创建数据库的时候，存入版本
        Log.d("db", "db.oncreate()");
        try {
            // DbVersion is created first so that its table exists even if a later table fails, and
            // so the row written at the end has somewhere to go.
            TableUtils.createTable(cs, DbVersion.class);
            TableUtils.createTable(cs, UserDataUpContent.class);
            TableUtils.createTable(cs, AlarmItem.class);
            TableUtils.createTable(cs, EventZion.class);
            TableUtils.createTable(cs, EventContent.class);
            TableUtils.createTable(cs, Emotion.class);
            TableUtils.createTable(cs, MedicineDose.class);
            TableUtils.createTable(cs, UserLocalInfo.class);
            TableUtils.createTable(cs, DoctorInfo.class);
            TableUtils.createTable(cs, CommunicationRecord.class);
            TableUtils.createTable(cs, CommunicationChat.class);
            TableUtils.createTable(cs, Plan_Whole.class);
            TableUtils.createTable(cs, Plan_Template.class);
            TableUtils.createTable(cs, Plan_Detail.class);
            TableUtils.createTable(cs, CheckPicReport.class);
            TableUtils.createTable(cs, Medicine.class);
            TableUtils.createTable(cs, ExamineGoal.class);
            TableUtils.createTable(cs, PlanGenHistory.class);
            TableUtils.createTable(cs, FoodContent.class);
            TableUtils.createTable(cs, Family.class);
            TableUtils.createTable(cs, DataUploadRecord.class);
            TableUtils.createTable(cs, XFUnderstandResultItem.class);
            TableUtils.createTable(cs, TimePoint.class);
            TableUtils.createTable(cs, ContinuousGlucose.class);
            TableUtils.createTable(cs, ZionUnit.class);
            TableUtils.createTable(cs, Food.class);
            TableUtils.createTable(cs, ValueUnit.class);
            TableUtils.createTable(cs, MealItem.class);
            TableUtils.createTable(cs, Meal.class);
            TableUtils.createTable(cs, DataUpdateRecord.class);
            TableUtils.createTable(cs, LabCheckGroup.class);
            TableUtils.createTable(cs, LabCheckItem.class);
            TableUtils.createTable(cs, LabReport.class);
            TableUtils.createTable(cs, LabReportItem.class);
            TableUtils.createTable(cs, MedicineUseState.class);

            //现在的版本号
            Log.d("db", "create versioncode = " + Config.getVersionCode());
            // Stores the app version code, not DATABASE_VERSION. With a version code of 30, the
            // table ends up with one row that has id 1 and version 30.
            DbVersion dbv = new DbVersion();
            dbv.id = 1;
            dbv.version = Config.getVersionCode();
            // Goes through the lazy getter, so dbVersionDao is already cached when onCreate
            // returns. On a new install it is the first DAO cached.
            getDbVersionDao().create(dbv);
        } catch (SQLException e) {
            // Only the exception text is logged, under a different tag from the debug lines. The
            // stack trace is not kept.
            Log.e("DatabaseZion", e.toString());
        }
    }

    /**
     * The migration is a chain of separate if blocks keyed only on oldVersion, and newVersion is
     * never read. A database at version 4 runs every block in file order; one at 22 runs only the
     * < 23, < 26 and < 27 blocks. Each block catches its own SQLException, so a failed step is
     * printed and the next block still runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, final ConnectionSource cs, int oldVersion, int newVersion) {
        // ALTER TABLE ADD COLUMN keeps existing rows, which read NULL in the new columns. The DAO
        // only supplies executeRaw; the target table is named in the SQL itself.
        if (oldVersion < 5) {
            try {
                Log.d("db", "更新数据库 从4开始 start");
                // All five statements share one try, so if this one fails the four after it are
                // skipped as well.
                this.getCheckPicReportDao().executeRaw("ALTER TABLE `CheckPicReport_table` ADD COLUMN unique_identifier VARCHAR;");
                this.getCheckPicReportDao().executeRaw("ALTER TABLE `CheckPicReport_table` ADD COLUMN picUrl VARCHAR;");

                this.getEventContentDao().executeRaw("ALTER TABLE `EventContent_Table` ADD COLUMN measure_time INTEGER;");

                this.getFoodContentDao().executeRaw("ALTER TABLE `FoodContent_Table` ADD COLUMN thumbPicFiles VARCHAR;");
                this.getFoodContentDao().executeRaw("ALTER TABLE `FoodContent_Table` ADD COLUMN picUrl VARCHAR;");
                Log.d("db", "更新数据库 从4开始 end");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Creates the same Family table that onCreate makes for new installs, so both paths end
        // with it.
        if (oldVersion < 6) {
            try {
                //创建家庭成员表
                TableUtils.createTable(cs, Family.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 8) {
            try {
                // Creates the upload-record table here. The later < 18, < 20 and < 23 steps add
                // columns to it.
                TableUtils.createTable(cs, DataUploadRecord.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // 重建提醒表
        if (oldVersion < 10) {
            try {
                // The drop and the recreate run in one OrmLite transaction, so if createTable
                // throws, the drop is rolled back and the old table stays. When the transaction
                // succeeds, every stored alarm row is discarded, and the new table follows the
                // current AlarmItem fields.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Runs the SQL directly on the SQLiteDatabase given to onUpgrade rather
                        // than through a DAO. The anonymous Callable reads it as a captured local.
                        sqLiteDatabase.execSQL("DROP TABLE 'AlarmItem_table'");
                        TableUtils.createTable(cs, AlarmItem.class);
                        Log.d("db", "更新表");
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 17) {
            try {
                TableUtils.createTable(cs, XFUnderstandResultItem.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 18) {
            try {
                // Shares a try with the next statement, so if this one fails, isDeleted is not
                // added to FoodContent_Table either.
                this.getDataUploadRecordDao().executeRaw("ALTER TABLE ` DataUploadRecord_Table` ADD COLUMN doType INTEGER;");

                // DEFAULT 0 makes existing food rows read as 0 rather than NULL for isDeleted.
                this.getFoodContentDao().executeRaw("ALTER TABLE `FoodContent_Table` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        //指南时间点
        if (oldVersion < 19) {
            try {
                TableUtils.createTable(cs, TimePoint.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 20) {
            try {

                // Same drop-and-rebuild pattern as the alarm table, so Medicine rows are discarded
                // and a failed recreate rolls the drop back. An exception here also skips the five
                // column additions below, because they share the outer try.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        sqLiteDatabase.execSQL("DROP TABLE 'Medicine_table'");
                        TableUtils.createTable(cs,Medicine.class);
                        Log.d("db", "更新表");
                        return null;
                    }
                });

                // daily_schedule has DEFAULT 0, so old plan-detail rows read 0. time_offset has no
                // default, so those rows read NULL.
                this.getPlanDetailDao().executeRaw("ALTER TABLE `Plan_Detail_table` ADD COLUMN daily_schedule INTEGER DEFAULT 0;");
                this.getPlanDetailDao().executeRaw("ALTER TABLE `Plan_Detail_table` ADD COLUMN time_offset INTEGER;");
                // These two columns are added only after the Medicine rebuild succeeds, since any
                // exception jumps to the catch.
                this.getMedicineDoseDao().executeRaw("ALTER TABLE `MedicineDose_table` ADD COLUMN duid VARCHAR;");
                this.getMedicineDoseDao().executeRaw("ALTER TABLE `MedicineDose_table` ADD COLUMN unit INTEGER;");
                this.getDataUploadRecordDao().executeRaw("ALTER TABLE ` DataUploadRecord_Table` ADD COLUMN content String;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // 连续血糖
        if (oldVersion < 22) {
            try {
                TableUtils.createTable(cs, ContinuousGlucose.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 23) {
            try {
                // The six createTable calls run before the ALTER. A failure on any of them skips
                // the remaining tables and the isProcessing column.
                TableUtils.createTable(cs, ZionUnit.class);
                TableUtils.createTable(cs, Food.class);
                TableUtils.createTable(cs, ValueUnit.class);
                TableUtils.createTable(cs, MealItem.class);
                TableUtils.createTable(cs, Meal.class);
                TableUtils.createTable(cs, DataUpdateRecord.class);
                // DEFAULT 0 makes existing upload records read 0 for isProcessing.
                this.getDataUploadRecordDao().executeRaw("ALTER TABLE ` DataUploadRecord_Table` ADD COLUMN isProcessing BOOLEAN DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 26) {
            try {
                // Creates the four lab tables in order. A failure stops only the tables after it
                // in this block.
                TableUtils.createTable(cs, LabCheckGroup.class);
                TableUtils.createTable(cs, LabCheckItem.class);
                TableUtils.createTable(cs, LabReport.class);
                TableUtils.createTable(cs, LabReportItem.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 27) {
            try {
                // Created outside the transaction, so it stays if the Medicine rebuild below rolls
                // back. If this call fails, the rebuild is skipped.
                TableUtils.createTable(cs,MedicineUseState.class);

                // Runs for any database below 27, including one that already went through the < 20
                // rebuild. Such a database drops and recreates Medicine_table twice in one
                // upgrade, and both times it ends empty.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        sqLiteDatabase.execSQL("DROP TABLE 'Medicine_table'");
                        TableUtils.createTable(cs,Medicine.class);
                        Log.d("db", "更新表");
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the field from the base class's getDao on first call and returns the same object
     * afterwards. If getDao throws, the field stays null and the next call tries again.
     */
    public Dao<UserDataUpContent, String> getUserInforDao() throws SQLException {
        if (userInforDao == null) {
            userInforDao = getDao(UserDataUpContent.class);
        }
        return userInforDao;
    }

    /**
     * Same lazy pattern. onUpgrade rebuilds the alarm table with raw SQL and does not go through
     * this getter.
     */
    public Dao<AlarmItem, Integer> getAlarmItemDao() throws SQLException {
        if (alarmItemDao == null) {
            alarmItemDao = getDao(AlarmItem.class);
        }
        return alarmItemDao;
    }

    public Dao<EventZion, String> getEventZionDao() throws SQLException {
        if (eventZionDao == null) {
            eventZionDao = getDao(EventZion.class);
        }
        return eventZionDao;
    }

    /**
     * onUpgrade's first block may be the first caller and fill this field during the upgrade, when
     * it adds measure_time.
     */
    public Dao<EventContent, Integer> getEventContentDao() throws SQLException {
        if (eventContentDao == null) {
            eventContentDao = getDao(EventContent.class);
        }
        return eventContentDao;
    }

    public Dao<Emotion, Integer> getEmotionDao() throws SQLException {
        if (emotionDao == null) {
            emotionDao = getDao(Emotion.class);
        }
        return emotionDao;
    }

    /**
     * Also called by the < 20 upgrade step, which adds duid and unit to the dose table.
     */
    public Dao<MedicineDose, Integer> getMedicineDoseDao() throws SQLException {
        if (medicineDoseDao == null) {
            medicineDoseDao = getDao(MedicineDose.class);
        }
        return medicineDoseDao;
    }

    public Dao<UserLocalInfo, String> getUserLocalInfoDao() throws SQLException {
        if (userLocalInfoDao == null) {
            userLocalInfoDao = getDao(UserLocalInfo.class);
        }
        return userLocalInfoDao;
    }

    /**
     * From here on, the getters write the null test with the constant first. The behavior is the
     * same.
     */
    public Dao<DoctorInfo, Integer> getDoctorInfoDao() throws SQLException {
        if (null == doctorInfoDao) {
            doctorInfoDao = getDao(DoctorInfo.class);
        }
        return doctorInfoDao;
    }

    public Dao<CommunicationRecord, String> getCommunicationRecordDao() throws SQLException {
        if (null == communicationRecordDao) {
            communicationRecordDao = getDao(CommunicationRecord.class);
        }
        return communicationRecordDao;
    }

    public Dao<CommunicationChat, String> getCommunicationChatDao() throws SQLException {
        if (null == communicationChatDao) {
            communicationChatDao = getDao(CommunicationChat.class);
        }
        return communicationChatDao;
    }

    public Dao<Plan_Whole, String> getPlanWholeDao() throws SQLException {
        if (null == planWholeDao) {
            planWholeDao = getDao(Plan_Whole.class);
        }
        return planWholeDao;
    }

    public Dao<Plan_Template, String> getPlanTemplateDao() throws SQLException {
        if (null == planTemplateDao) {
            planTemplateDao = getDao(Plan_Template.class);
        }
        return planTemplateDao;
    }

    /**
     * Called by the < 20 upgrade step to add daily_schedule and time_offset.
     */
    public Dao<Plan_Detail, String> getPlanDetailDao() throws SQLException {
        if (null == planDetailDao) {
            planDetailDao = getDao(Plan_Detail.class);
        }
        return planDetailDao;
    }

    /**
     * On databases below 5, this is first reached during onUpgrade, for the unique_identifier and
     * picUrl columns.
     */
    public Dao<CheckPicReport, Integer> getCheckPicReportDao() throws SQLException {
        if (null == checkPicReportDao) {
            checkPicReportDao = getDao(CheckPicReport.class);
        }
        return checkPicReportDao;
    }

    /**
     * Keyed by Integer. Its table is the one rebuilt by the < 20 and < 27 upgrade steps, so rows
     * written before those steps are gone.
     */
    public Dao<Medicine, Integer> getMedicineDao() throws SQLException {
        if (null == medicineDao) {
            medicineDao = getDao(Medicine.class);
        }
        return medicineDao;
    }

    public Dao<ExamineGoal, Integer> getExamineGoalDao() throws SQLException {
        if (null == examineGoalDao) {
            examineGoalDao = getDao(ExamineGoal.class);
        }
        return examineGoalDao;
    }

    public Dao<PlanGenHistory, Integer> getPlanGenHistoryDao() throws SQLException {
        if (null == planGenHistoryDao) {
            planGenHistoryDao = getDao(PlanGenHistory.class);
        }
        return planGenHistoryDao;
    }

    /**
     * onCreate calls this before any other getter when it writes the version row.
     */
    public Dao<DbVersion, Integer> getDbVersionDao() throws SQLException {
        if (null == dbVersionDao) {
            dbVersionDao = getDao(DbVersion.class);
        }
        return dbVersionDao;
    }

    /**
     * Called by the < 5 and < 18 upgrade steps to add thumbPicFiles, picUrl and isDeleted.
     */
    public Dao<FoodContent, String> getFoodContentDao() throws SQLException {
        if (null == foodContentDao) {
            foodContentDao = getDao(FoodContent.class);
        }
        return foodContentDao;
    }

    public Dao<Family, Integer> getMyFamilyDao() throws SQLException {
        if (null == myFamilyDao) {
            myFamilyDao = getDao(Family.class);
        }
        return myFamilyDao;
    }

    /**
     * Called by the < 18, < 20 and < 23 upgrade steps to add doType, content and isProcessing.
     */
    public Dao<DataUploadRecord, String> getDataUploadRecordDao() throws SQLException {
        if (null == dataUploadRecordDao) {
            dataUploadRecordDao = getDao(DataUploadRecord.class);
        }
        return dataUploadRecordDao;
    }

    public Dao<XFUnderstandResultItem, String> getXfUnderstandResultItemDao() throws SQLException {
        if (null == xfUnderstandResultItemDao) {
            xfUnderstandResultItemDao = getDao(XFUnderstandResultItem.class);
        }
        return xfUnderstandResultItemDao;
    }

    public Dao<TimePoint, String> getTimePointDao() throws SQLException {
        if (null == timePointDao) {
            timePointDao = getDao(TimePoint.class);
        }
        return timePointDao;
    }

    public Dao<ContinuousGlucose, String> getContinuousGlucoseDao() throws SQLException {
        if (null == continuousGlucoseDao) {
            continuousGlucoseDao = getDao(ContinuousGlucose.class);
        }
        return continuousGlucoseDao;
    }

    /**
     * Meal is keyed by String while MealItem below is keyed by Integer, so ids must match the type
     * each DAO declares.
     */
    public Dao<Meal, String> getMealDao() throws SQLException {
        if (null == mealDao) {
            mealDao = getDao(Meal.class);
        }
        return mealDao;
    }

    public Dao<MealItem, Integer> getMealItemDao() throws SQLException {
        if (null == mealItemDao) {
            mealItemDao = getDao(MealItem.class);
        }
        return mealItemDao;
    }

    public Dao<ValueUnit, Integer> getValueUnitDao() throws SQLException {
        if (null == valueUnitDao) {
            valueUnitDao = getDao(ValueUnit.class);
        }
        return valueUnitDao;
    }

    public Dao<ZionUnit, Integer> getZionUnitDao() throws SQLException {
        if (null == zionUnitDao) {
            zionUnitDao = getDao(ZionUnit.class);
        }
        return zionUnitDao;
    }

    public Dao<Food, String> getFoodDao() throws SQLException {
        if (null == foodDao) {
            foodDao = getDao(Food.class);
        }
        return foodDao;
    }

    public Dao<DataUpdateRecord, String> getDataUpdateRecordDao() throws SQLException {
        if (null == dataUpdateRecordDao) {
            dataUpdateRecordDao = getDao(DataUpdateRecord.class);
        }
        return dataUpdateRecordDao;
    }

    /**
     * Same lazy pattern as the other getters. The space before the closing parenthesis does not
     * change behavior.
     */
    public Dao<LabCheckGroup, String> getLabCheckGroupDao() throws SQLException {
        if (null == labCheckGroupDao ) {
            labCheckGroupDao = getDao(LabCheckGroup.class);
        }
        return labCheckGroupDao ;
    }

    public Dao<LabCheckItem, String> getLabCheckItemDao() throws SQLException {
        if (null == labCheckItemDao) {
            labCheckItemDao = getDao(LabCheckItem.class);
        }
        return labCheckItemDao;
    }

    public Dao<LabReport, String> getLabReportDao() throws SQLException {
        if (null == labReportDao ) {
            labReportDao = getDao(LabReport.class);
        }
        return labReportDao ;
    }

    public Dao<LabReportItem, String> getLabReportItemDao() throws SQLException {
        if (null == labReportItemDao) {
            labReportItemDao = getDao(LabReportItem.class);
        }
        return labReportItemDao;
    }

    /**
     * String-keyed to match the field. Its table exists after onCreate or after the < 27 upgrade
     * step.
     */
    public Dao<MedicineUseState, String> getMedicineUseStateDao() throws SQLException {
        if (null == medicineUseStateDao) {
            medicineUseStateDao = getDao(MedicineUseState.class);
        }
        return medicineUseStateDao;
    }
}
