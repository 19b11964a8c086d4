// Stand-in for LuckyWheel's listener (not served): called when the wheel stops on its target.
package com.bluehomestudio.luckywheel;

public interface OnLuckyWheelReachTheTarget {
    void onReachTarget();
}
