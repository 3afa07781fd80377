/*
 * Wraps the list of PaperContent questions under result_data.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionResultData implements Serializable
{
    public ArrayList<PaperContent> result_data;
}
