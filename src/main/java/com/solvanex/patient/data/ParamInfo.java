/*
 * Holds a set of named measurement values as strings plus a list of data strings, with a getter
 * and setter for every field. The fields are also public, so both routes read and write the same
 * storage.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.List;

public class ParamInfo implements Serializable
{
    public String DataLenth;
    public String FEF2575;
    public String FEF25;
    public String FEF75;
    public String FEV1;
    public String FVC;
    public String PEF;
    public String FEF50;
    public List<String> Data;

    public String getDataLenth()
    {
        return DataLenth;
    }

    public void setDataLenth(String dataLenth)
    {
        DataLenth = dataLenth;
    }

    public String getFEF2575()
    {
        return FEF2575;
    }

    public void setFEF2575(String fEF2575)
    {
        FEF2575 = fEF2575;
    }

    public String getFEF25()
    {
        return FEF25;
    }

    public void setFEF25(String fEF25)
    {
        FEF25 = fEF25;
    }

    public String getFEF75()
    {
        return FEF75;
    }

    public void setFEF75(String fEF75)
    {
        FEF75 = fEF75;
    }

    public String getFEV1()
    {
        return FEV1;
    }

    public void setFEV1(String fEV1)
    {
        FEV1 = fEV1;
    }

    public String getFVC()
    {
        return FVC;
    }

    public void setFVC(String fVC)
    {
        FVC = fVC;
    }

    public String getPEF()
    {
        return PEF;
    }

    public void setPEF(String pEF)
    {
        PEF = pEF;
    }

    public String getFEF50()
    {
        return FEF50;
    }

    public void setFEF50(String fEF50)
    {
        FEF50 = fEF50;
    }

    /**
     * Returns the stored list itself, so any change made through the result is visible in this
     * object.
     */
    public List<String> getData()
    {
        return Data;
    }

    /**
     * Stores the given reference without copying it. Later changes to the caller's list show up in
     * Data, and null is accepted.
     */
    public void setData(List<String> data)
    {
        Data = data;
    }
}
