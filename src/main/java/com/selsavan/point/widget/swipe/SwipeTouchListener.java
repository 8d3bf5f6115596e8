/*
 * Animates the content of one registered swipe row through its scrollX, between zero and
 * menuWidth, and closes that row from intercepted RecyclerView touches. The caller registers the
 * row with setSwipeLayout. From then on, onInterceptTouchEvent closes the row while the list
 * scrolls, and otherwise swallows events while an animation runs. On a press while the row is
 * open, it either snaps the row shut and notifies SwipeCloseListener, or animates it shut.
 * smoothSwipe and swipeImmediately share the animator field as a busy flag, which is cleared when
 * the animation ends or is cancelled. The GestureDetector callbacks do nothing.
 */
package com.selsavan.point.widget.swipe;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SwipeTouchListener implements
        RecyclerView.OnItemTouchListener,
        GestureDetector.OnGestureListener {

    /**
     * Milliseconds for smoothSwipe; static, so every instance shares it.
     */
    private static int animationDuration = 200;
    /**
     * Set from the moment a swipe starts until onAnimationEnd or onAnimationCancel clears it;
     * while set, both swipe methods do nothing and return false.
     */
    private Animator animator;
    private Context context;
    /**
     * Its contentView and menuWidth are read directly, so the row must have finished inflating
     * with both children present.
     */
    private SwipeLayout swipeLayout;
    private SwipeCloseListener listener;

    public SwipeTouchListener(Context context,SwipeCloseListener listener){
        this.context = context;
        this.listener = listener;
    }
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        boolean consume = false;
        int action = MotionEventCompat.getActionMasked(e);
        final int touchX = (int) e.getX();
        final int touchY = (int) e.getY();
        //若列表滚动，关闭已显示item
        if (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            // While the list is dragging or settling, the open row animates shut; the event is not
            // consumed, so scrolling continues.
            if(swipeLayout !=null){
                smoothSwipe(false);
           }
        }
        // 正在处理动画不响应任何操作
        else if (animator != null && animator.isRunning()) {
            // Swallowing events mid-animation keeps the list and row from reacting until the
            // content reaches its target.
            consume = true;
        } else {
            switch (action) {
                // 按下时若有已打开的item：点在菜单区域内则立即关闭并消耗该事件，否则平滑关闭
                case MotionEvent.ACTION_DOWN:
                    if (swipeLayout != null && isOpen()) {
                        if(isPointInMenu(touchX,touchY)){
                            swipeImmediately(false);
                            // Only this immediate-close path notifies the listener; the smooth
                            // closes do not.
                            if(listener !=null){
                                listener.onSwipeClosed();
                            }
                            consume = true;
                        }else {
                        	smoothSwipe(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return consume;
    }
    private boolean  isPointInMenu(int x,int y){
        if(swipeLayout  == null){
            return false;
        }else{
            // Left edge of the revealed menu, found as content width minus scroll. Example: width
            // 1080 and scrollX 300 give 780, so with menuWidth 300 the rect spans 780 to 1080.
            int _x = swipeLayout.contentView.getWidth() - swipeLayout.contentView.getScrollX();
            // Adds the parent's top, so the parent must be a LinearLayout or the cast throws
            // ClassCastException.
            int _y = swipeLayout.getTop()+ ((LinearLayout)swipeLayout.getParent()).getTop() ;
            // Rect.contains includes the left and top edges but excludes the right and bottom
            // ones.
            Rect  rect = new Rect(_x,_y,_x+swipeLayout.menuWidth,_y+swipeLayout.getHeight());
            return rect.contains(x,y);
        }
    }
    /**
     * After onInterceptTouchEvent returns true, the rest of that gesture arrives here and is
     * dropped, so it never reaches the row.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void setSwipeLayout(SwipeLayout swipeLayout){
        this.swipeLayout = swipeLayout;
    }

    public boolean isOpen(){
        if(swipeLayout == null){
            return  false;
        }else{
            int offset = swipeLayout.contentView.getScrollX();
            // A row stopped partway counts as closed.
            return offset == swipeLayout.menuWidth;
        }
    }
    /**
     * 更新已显示item到相应位置
     * @return true 需要开始动画，false 不需要开始动画
     */
    public boolean smoothSwipe(Boolean open){
        boolean need = false;
        if(swipeLayout !=null) {
            int offset = swipeLayout.contentView.getScrollX();
            System.out.println(offset);
            // A second call during an animation returns false, even if it targets the other side.
            if(animator ==null) {
                // open is a boxed Boolean, so a null argument throws NullPointerException on
                // unboxing.
                int finalOffset = open?swipeLayout.menuWidth:0;
                // Already at the target: nothing is created and false is returned.
                if (finalOffset != offset) {
                    need =true;
                    // Drives View.setScrollX on the content from its current value to finalOffset.
                    animator = ObjectAnimator.ofInt(swipeLayout.contentView, "scrollX", finalOffset);
                    animator.setDuration(animationDuration);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Clearing the field lets the next swipe start and stops interception
                            // from consuming events.
                            SwipeTouchListener.this.animator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            SwipeTouchListener.this.animator = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animator.start();

                }
            }
        }else {
            need =false;
        }
        return need;
    }
    public boolean swipeImmediately(Boolean open){
        boolean need = false;
        if(swipeLayout !=null) {
            int offset = swipeLayout.contentView.getScrollX();
            System.out.println(offset);
            if(animator ==null) {
                int finalOffset = open?swipeLayout.menuWidth:0;
                if (finalOffset != offset) {
                    need =true;
                    animator = ObjectAnimator.ofInt(swipeLayout.contentView, "scrollX", finalOffset);
                    // Zero duration jumps straight to the target; the busy-flag handling and
                    // return value match smoothSwipe.
                    animator.setDuration(0);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            SwipeTouchListener.this.animator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            SwipeTouchListener.this.animator = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animator.start();

                }
            }
        }else {
            need =false;
        }
        return need;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        // Every gesture callback declines, so a GestureDetector using this listener consumes
        // nothing.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    public interface  SwipeCloseListener{
        void onSwipeClosed();
    }
}
