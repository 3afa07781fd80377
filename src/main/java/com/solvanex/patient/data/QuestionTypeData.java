/*
 * Serializable pair of a question set's name and id, held as public fields.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * 量表数据
 */
public class QuestionTypeData implements Serializable
{
    public String qtname; //量表名称
    public String question_tid;//量表获取对应问题的ID
}
