package com.quatevan.circularseekbar;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static final int circularSeekBar_animation=0x7f0400a9;
        public static final int circularSeekBar_animationDurationMillis=0x7f0400aa;
        public static final int circularSeekBar_barStrokeCap=0x7f0400ab;
        public static final int circularSeekBar_barWidth=0x7f0400ac;
        public static final int circularSeekBar_dashGap=0x7f0400ad;
        public static final int circularSeekBar_dashWidth=0x7f0400ae;
        public static final int circularSeekBar_innerThumbColor=0x7f0400af;
        public static final int circularSeekBar_innerThumbRadius=0x7f0400b0;
        public static final int circularSeekBar_innerThumbStrokeWidth=0x7f0400b1;
        public static final int circularSeekBar_innerThumbStyle=0x7f0400b2;
        public static final int circularSeekBar_interactive=0x7f0400b3;
        public static final int circularSeekBar_max=0x7f0400b4;
        public static final int circularSeekBar_min=0x7f0400b5;
        public static final int circularSeekBar_outerThumbColor=0x7f0400b6;
        public static final int circularSeekBar_outerThumbRadius=0x7f0400b7;
        public static final int circularSeekBar_outerThumbStrokeWidth=0x7f0400b8;
        public static final int circularSeekBar_outerThumbStyle=0x7f0400b9;
        public static final int circularSeekBar_progress=0x7f0400ba;
        public static final int circularSeekBar_progressColor=0x7f0400bb;
        public static final int circularSeekBar_progressGradientColors=0x7f0400bc;
        public static final int circularSeekBar_showAnimation=0x7f0400bd;
        public static final int circularSeekBar_startAngle=0x7f0400be;
        public static final int circularSeekBar_sweepAngle=0x7f0400bf;
        public static final int circularSeekBar_trackColor=0x7f0400c0;
        public static final int circularSeekBar_trackGradientColors=0x7f0400c1;
    }
    public static final class id {
        private id() {}
        public static final int accelerate_decelerate=0x7f090012;
        public static final int bounce=0x7f09005f;
        public static final int butt=0x7f09007b;
        public static final int decelerate=0x7f0900ba;
        public static final int fill=0x7f0900e3;
        public static final int normal=0x7f0901b1;
        public static final int round=0x7f090205;
        public static final int square=0x7f09023d;
        public static final int stroke=0x7f09024c;
        public static final int stroke_and_fill=0x7f09024d;
    }
    public static final class styleable {
        private styleable() {}
        public static final int[] CircularSeekBar={
                com.quatevan.circularseekbar.R.attr.circularSeekBar_animation, com.quatevan.circularseekbar.R.attr.circularSeekBar_animationDurationMillis, com.quatevan.circularseekbar.R.attr.circularSeekBar_barStrokeCap, com.quatevan.circularseekbar.R.attr.circularSeekBar_barWidth, com.quatevan.circularseekbar.R.attr.circularSeekBar_dashGap, com.quatevan.circularseekbar.R.attr.circularSeekBar_dashWidth, com.quatevan.circularseekbar.R.attr.circularSeekBar_innerThumbColor, com.quatevan.circularseekbar.R.attr.circularSeekBar_innerThumbRadius, com.quatevan.circularseekbar.R.attr.circularSeekBar_innerThumbStrokeWidth, com.quatevan.circularseekbar.R.attr.circularSeekBar_innerThumbStyle, com.quatevan.circularseekbar.R.attr.circularSeekBar_interactive, com.quatevan.circularseekbar.R.attr.circularSeekBar_max, com.quatevan.circularseekbar.R.attr.circularSeekBar_min, com.quatevan.circularseekbar.R.attr.circularSeekBar_outerThumbColor, com.quatevan.circularseekbar.R.attr.circularSeekBar_outerThumbRadius, com.quatevan.circularseekbar.R.attr.circularSeekBar_outerThumbStrokeWidth, com.quatevan.circularseekbar.R.attr.circularSeekBar_outerThumbStyle, com.quatevan.circularseekbar.R.attr.circularSeekBar_progress, com.quatevan.circularseekbar.R.attr.circularSeekBar_progressColor, com.quatevan.circularseekbar.R.attr.circularSeekBar_progressGradientColors, com.quatevan.circularseekbar.R.attr.circularSeekBar_showAnimation, com.quatevan.circularseekbar.R.attr.circularSeekBar_startAngle, com.quatevan.circularseekbar.R.attr.circularSeekBar_sweepAngle, com.quatevan.circularseekbar.R.attr.circularSeekBar_trackColor, com.quatevan.circularseekbar.R.attr.circularSeekBar_trackGradientColors
        };
        public static final int CircularSeekBar_circularSeekBar_animation=0;
        public static final int CircularSeekBar_circularSeekBar_animationDurationMillis=1;
        public static final int CircularSeekBar_circularSeekBar_barStrokeCap=2;
        public static final int CircularSeekBar_circularSeekBar_barWidth=3;
        public static final int CircularSeekBar_circularSeekBar_dashGap=4;
        public static final int CircularSeekBar_circularSeekBar_dashWidth=5;
        public static final int CircularSeekBar_circularSeekBar_innerThumbColor=6;
        public static final int CircularSeekBar_circularSeekBar_innerThumbRadius=7;
        public static final int CircularSeekBar_circularSeekBar_innerThumbStrokeWidth=8;
        public static final int CircularSeekBar_circularSeekBar_innerThumbStyle=9;
        public static final int CircularSeekBar_circularSeekBar_interactive=10;
        public static final int CircularSeekBar_circularSeekBar_max=11;
        public static final int CircularSeekBar_circularSeekBar_min=12;
        public static final int CircularSeekBar_circularSeekBar_outerThumbColor=13;
        public static final int CircularSeekBar_circularSeekBar_outerThumbRadius=14;
        public static final int CircularSeekBar_circularSeekBar_outerThumbStrokeWidth=15;
        public static final int CircularSeekBar_circularSeekBar_outerThumbStyle=16;
        public static final int CircularSeekBar_circularSeekBar_progress=17;
        public static final int CircularSeekBar_circularSeekBar_progressColor=18;
        public static final int CircularSeekBar_circularSeekBar_progressGradientColors=19;
        public static final int CircularSeekBar_circularSeekBar_showAnimation=20;
        public static final int CircularSeekBar_circularSeekBar_startAngle=21;
        public static final int CircularSeekBar_circularSeekBar_sweepAngle=22;
        public static final int CircularSeekBar_circularSeekBar_trackColor=23;
        public static final int CircularSeekBar_circularSeekBar_trackGradientColors=24;
    }
}
