/*
 * Keeps a stack of ViewContainter controllers whose main views are this ViewAnimator's children in
 * the same order, with the top controller's view displayed. A push adds a view and calls showNext;
 * a pop calls showPrevious and removes the old view. viewWillAppear and viewWillDisappear run at
 * once, while viewDidAppear, viewDidDisappear and destruction of a popped controller run when the
 * push-in or pop-out animation ends, or are invoked by hand when not animated.
 * popPreviousController carries the popped controller to that end callback, and a weakly held
 * listener is told after each change.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.p4plib.R;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {

    /**
     * Selects which of the loaded animation pairs adjustAnimationsForFlipper installs.
     */
    enum TransitionType {
        NoAnimation, PushAnimation, PopAnimation
    };

    /**
     * The top entry is the displayed controller; push, pop and configuration swaps keep this stack
     * in the same order as the animator's children.
     */
    private Stack<ViewContainter> viewControllers = new Stack<ViewContainter>();
    private Animation pushInAnimation;
    private Animation pushOutAnimation;
    private Animation popInAnimation;
    private Animation popOutAnimation;
    /**
     * Controller removed by the latest pop, kept until popAnimationListener gives it
     * viewDidDisappear and onDestroy; pushes clear it.
     */
    private ViewContainter popPreviousController = null;
    /**
     * Held weakly, so the container does not keep the listener alive; the caller must keep its own
     * reference.
     */
    private WeakReference<NavigationViewContainerListener> listener = null;

    /**
     * Attached only to the push-in animation, so it fires when the incoming view finishes. It
     * marks the new top as appeared and the controller beneath it as disappeared, which hides that
     * view.
     */
    Animation.AnimationListener pushAnimationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            if (viewControllers.size() > 0) {
                viewControllers.peek().viewDidAppear();
            }

            if (viewControllers.size() > 1) {
                viewControllers.get(viewControllers.size() - 2).viewDidDisappear();
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    /**
     * Attached only to the pop-out animation; after the outgoing view finishes, it finishes the
     * stashed controller, so a popped controller is destroyed only after its exit.
     */
    Animation.AnimationListener popAnimationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            if (viewControllers.size() > 0) {
                viewControllers.peek().viewDidAppear();
            }

            if (popPreviousController != null) {
                popPreviousController.viewDidDisappear();
                popPreviousController.onDestroy();
            }
            popPreviousController = null;
            System.gc();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit(context);
    }

    public NavigationViewContainer(Context context) {
        super(context);
        internalInit(context);
    }

    /**
     * Stack.peek throws EmptyStackException when nothing has been pushed.
     */
    public ViewContainter getCurrentViewController() {
        return getViewControllers().peek();
    }

    /**
     * Returns the stack itself; changes made through it do not touch the animator or call any
     * lifecycle hooks.
     */
    public Stack<ViewContainter> getViewControllers() {
        return this.viewControllers;
    }

    /**
     * A controller that reports supportBackButtonPress gets the event, even as the root; otherwise
     * a stack deeper than one is popped with animation. Returns false for an empty stack or a lone
     * controller that declines, and ignores onBackButtonPressed's return value.
     */
    public boolean onBackPressed() {
        if (viewControllers.size() >= 1) {
            if (viewControllers.peek().supportBackButtonPress()) {
                viewControllers.peek().onBackButtonPressed();
                return true;
            } else if (viewControllers.size() > 1) {
                // Back to previous view
                popViewController(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With animated false, both animations are cleared, so the child swaps below happen
        // without transitions.
        adjustAnimationsForFlipper(false, true, true, true);
        for (int i = 0; i < viewControllers.size(); i++) {
            // Captured before the call because a controller that returns true has built a new main
            // view, and the old one is needed to find its slot.
            View oldRootView = viewControllers.get(i).getMainView();
            // Returns true if it creates a new instance of inner controller
            if (viewControllers.get(i).onConfigurationChanged(newConfig)) {
                for (int j = 0; j < getChildCount(); j++) {
                    if (getChildAt(j) == oldRootView) {
                        removeViewAt(j);
                        // The new view goes into the same index, so child order still matches the
                        // stack.
                        addView(viewControllers.get(i).getMainView(), j);
                        break;
                    }
                }
            }
        }
        // Displays the last child, which is the top controller's view.
        setDisplayedChild(getChildCount() - 1);
    }

    public void onDestroy() {
        for (int i = 0; i < viewControllers.size(); i++) {
            viewControllers.get(i).onDestroy();
        }
    }

    public void onRestoreInstanceState(Bundle savedState) {
        for (int i = 0; i < viewControllers.size(); i++) {
            viewControllers.get(i).onRestoreInstanceState(savedState);
        }
    }

    public void onSaveInstanceState(Bundle savedState) {
        for (int i = 0; i < viewControllers.size(); i++) {
            viewControllers.get(i).onSaveInstanceState(savedState);
        }
    }

    /**
     * Pops everything above the root in one pass. Only the original top gets the out animation and
     * is stashed in popPreviousController, so popAnimationListener destroys it after it leaves.
     * Only the root gets the in animation, and controllers in between are destroyed at once.
     */
    public void popToRootViewController(boolean animated) {
        int viewCount = viewControllers.size();

        if (viewControllers.size() > 0) {
            viewControllers.peek().viewWillDisappear();
            popPreviousController = viewControllers.peek();

            while (viewControllers.size() > 1) {
                ViewContainter topController = viewControllers.pop();
                topController.setNavigationController(null);

                // A two-deep stack needs both animations on its single step. The last step of a
                // longer stack animates only the root coming in, and the first step animates only
                // the old top leaving. Middle steps animate nothing.
                if (viewControllers.size() == 1 && viewControllers.size() == viewCount - 1) {
                    adjustAnimationsForFlipper(animated, false, true, true);
                } else if (viewControllers.size() == 1) {
                    adjustAnimationsForFlipper(animated, false, true, false);
                    topController.onDestroy();
                } else if (viewControllers.size() == viewCount - 1) {
                    adjustAnimationsForFlipper(animated, false, false, true);
                } else {
                    adjustAnimationsForFlipper(animated, false, false, false);
                    topController.onDestroy();
                }

                showPrevious();
                removeView(topController.getMainView());
            }

            if (viewControllers.size() > 0) {
                viewControllers.peek().viewWillAppear();
            }

            // Without animation no end callback fires, so the pop listener is invoked by hand to
            // complete the appear and destroy steps.
            if (!animated) {
                popAnimationListener.onAnimationEnd(null);
            }
        }
        System.gc();
        notifyListener();
    }

    public void popViewController(boolean animated) {
        // Animations are set even for an empty stack; then nothing else changes, but the listener
        // is still notified.
        adjustAnimationsForFlipper(animated, false, true, true);

        if (viewControllers.size() > 0) {
            ViewContainter topController = viewControllers.pop();
            topController.viewWillDisappear();
            popPreviousController = topController;
            topController.setNavigationController(null);

            // showPrevious runs while the old view is still a child, so the animator steps back
            // from it to the view below before it is removed.
            showPrevious();
            removeView(topController.getMainView());

            if (viewControllers.size() > 0) {
                viewControllers.peek().viewWillAppear();
            }

            if (!animated) {
                popAnimationListener.onAnimationEnd(null);
            }
        }
        System.gc();
        notifyListener();
    }

    /**
     * Order matters. The controller refreshes for the current configuration before getMainView is
     * read, the old top hears viewWillDisappear before the push, and any stashed popped controller
     * is dropped.
     */
    public void pushViewController(ViewContainter newViewController, boolean animated) {
        // Give the viewcontroller a chance to load correctly for the current configuration before it's added to the animator.
        newViewController.onConfigurationChanged(getContext().getResources().getConfiguration());

        adjustAnimationsForFlipper(animated, true, true, true);
        newViewController.setNavigationController(this);

        if (viewControllers.size() > 0) {
            viewControllers.peek().viewWillDisappear();
        }

        viewControllers.push(newViewController);
        View view = newViewController.getMainView();
        addView(view);

        // The new view is the last child, so showNext moves to it.
        showNext();

        viewControllers.peek().viewWillAppear();
        popPreviousController = null;

        // Make sure to manually call animation listener in the case of a viewController with no animation. The animation
        // listener
        // mechanism takes care of when viewDidAppear should be called relative to viewDidDisappear
        if (!animated) {
            pushAnimationListener.onAnimationEnd(null);
        }

        System.gc();
        notifyListener();
    }

    /**
     * Same steps as pushViewController, but with the pop animation pair. When animated, the end
     * callback comes from popAnimationListener on the pop-out animation and calls viewDidAppear on
     * the new top; with popPreviousController just cleared, it destroys nothing.
     */
    public void pushViewControllerAnimateAsPop(ViewContainter newViewController, boolean animated) {
        // Give the viewcontroller a chance to load correctly for the current configuration before it's added to the animator.
        newViewController.onConfigurationChanged(getContext().getResources().getConfiguration());

        adjustAnimationsForFlipper(animated, false, true, true);
        newViewController.setNavigationController(this);

        if (viewControllers.size() > 0) {
            viewControllers.peek().viewWillDisappear();
        }

        viewControllers.push(newViewController);
        View view = newViewController.getMainView();
        addView(view);

        showNext();

        viewControllers.peek().viewWillAppear();
        popPreviousController = null;

        // Make sure to manually call animation listener in the case of a viewController with no animation. The animation
        // listener
        // mechanism takes care of when viewDidAppear should be called relative to viewDidDisappear
        if (!animated) {
            pushAnimationListener.onAnimationEnd(null);
        }
        System.gc();
        notifyListener();
    }

    public void reloadContent() {
        for (int i = 0; i < viewControllers.size(); i++) {
            viewControllers.get(i).reloadContent();
        }
    }

    /**
     * Swaps the top controller for a new one, or just pushes when the stack is empty. Without
     * animation, the pop listener runs at once, calling viewDidAppear on the controller below and
     * finishing the old top. With animation, the push clears popPreviousController, so the old top
     * gets viewDidDisappear and onDestroy directly after its view is removed.
     */
    public void replaceViewController(ViewContainter newViewController, boolean animated, boolean replaceWithPushAnimation) {
        // Give the viewcontroller a chance to load correctly for the current configuration before it's added
        // to the animator.
        newViewController.onConfigurationChanged(getContext().getResources().getConfiguration());

        if (viewControllers.size() > 0) {
            ViewContainter topController = viewControllers.pop();
            topController.viewWillDisappear();
            popPreviousController = topController;
            topController.setNavigationController(null);
            // Make sure to manually call animation listener in the case of a viewController with no animation. The animation
            // listener
            // mechanism takes care of when viewDidAppear should be called relative to viewDidDisappear
            if (!animated) {
                popAnimationListener.onAnimationEnd(null);
            }

            if (replaceWithPushAnimation) {
                pushViewController(newViewController, animated);
            } else {
                pushViewControllerAnimateAsPop(newViewController, animated);
            }
            removeView(topController.getMainView());
            if (animated) {
                topController.viewDidDisappear();
                topController.onDestroy();
            }
        } else {
            pushViewController(newViewController, animated);
        }

        // The push has already notified the listener, so it hears of a replace twice.
        notifyListener();
    }

    public void setListener(NavigationViewContainerListener listener) {
        this.listener = new WeakReference<NavigationViewContainerListener>(listener);
    }

    /**
     * animated false clears both animations regardless of the other flags. Otherwise the push or
     * pop pair is chosen, and each side is installed only when its adjust flag is true, else set
     * to null. Example: (true, false, true, false) installs popIn with no out animation.
     */
    private void adjustAnimationsForFlipper(boolean animated, boolean pushAnimation, boolean adjustInAnimation, boolean adjustOutAnimation) {
        TransitionType currentTransition = animated ? (pushAnimation ? TransitionType.PushAnimation : TransitionType.PopAnimation) : TransitionType.NoAnimation;

        if (currentTransition == TransitionType.NoAnimation) {
            setInAnimation(null);
            setOutAnimation(null);
        } else if (currentTransition == TransitionType.PushAnimation) {
            if (adjustInAnimation) {
                setInAnimation(pushInAnimation);
            } else {
                setInAnimation(null);
            }

            if (adjustOutAnimation) {
                setOutAnimation(pushOutAnimation);
            } else {
                setOutAnimation(null);
            }
        } else if (currentTransition == TransitionType.PopAnimation) {
            if (adjustInAnimation) {
                setInAnimation(popInAnimation);
            } else {
                setInAnimation(null);
            }

            if (adjustOutAnimation) {
                setOutAnimation(popOutAnimation);
            } else {
                setOutAnimation(null);
            }
        }
    }

    /**
     * Listeners go only on push-in and pop-out, so pop-in and push-out end without callbacks.
     * setMeasureAllChildren(false) sizes the animator without GONE children, the state
     * viewDidDisappear leaves hidden views in.
     */
    private void internalInit(Context context) {
        popInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
        popOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
        pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
        pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);

        pushInAnimation.setAnimationListener(pushAnimationListener);
        popOutAnimation.setAnimationListener(popAnimationListener);
        setMeasureAllChildren(false);
    }

    /**
     * Does nothing when no listener was set or the listener has been collected.
     */
    private void notifyListener() {
        if (listener != null && listener.get() != null) {
            listener.get().navigationViewContainerChanged(this);
        }
    }
}
