/*
 * Listener for a data sync started by communicate. Each result method receives one parsed batch,
 * and the sync closes through onDataResultEnd, onDataResultEmpty or the inherited onFail.
 */
package com.valberia.spo2.code.callback;

import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.EcgData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.SpO2PointData;

import java.util.ArrayList;

/**
 * 功能描述:数据同步回调
 */
public interface CommunicateCallback extends CommunicateFailCallback {

    void onDeleteSuccess();

    void onDeleteFail();

    void onPointSpO2DataResult(ArrayList<SpO2PointData> points);

    void onEachPieceDataResult(PieceData pieceData);

    void onEachEcgDataResult(EcgData ecgData);

    void onFiveMinStepsDataResult(ArrayList<FiveMinStepsData> list);

    void onDayStepsDataResult(ArrayList<DayStepsData> list);

    /**
     * BaseDevice.callbackSyncEnd calls this when the sync ends and none of its callback helpers
     * delivered any data.
     */
    void onDataResultEmpty();

    /**
     * Called instead of onDataResultEmpty when at least one result helper ran during this sync.
     */
    void onDataResultEnd();

}
