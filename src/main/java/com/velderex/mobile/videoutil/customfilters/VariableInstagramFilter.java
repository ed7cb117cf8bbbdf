/*
 * Builds a BaseFilter whose fragment shader and extra textures come from VideoUtils by id,
 * starting with one float for uParamValue1.
 */
package com.velderex.mobile.videoutil.customfilters;

import android.content.Context;

import com.velderex.mobile.videoutil.VideoUtils;

public class VariableInstagramFilter extends BaseFilter{

    public VariableInstagramFilter(Context mContext, int id, float value) {
        super(mContext, VideoUtils.getGPUImageViableFragmentShader(mContext,id));
        addInputTextures(VideoUtils.getFilterAssets(id));
        addParamValue(value);

    }
}
