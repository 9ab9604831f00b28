// Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not available here: it only
// shows the subclass's GL view as the content and answers the running activity.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    protected static Cocos2dxGLSurfaceView mGLSurfaceView;
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.sActivity = this;
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    /**
     * Abstract here; the engine's version builds a default GL view itself.
     */
    public abstract Cocos2dxGLSurfaceView onCreateView();
}
