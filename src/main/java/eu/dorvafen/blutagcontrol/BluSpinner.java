/*
 * Spinner that shows its prompt text in place of a first item until the user picks one. setAdapter
 * wraps the adapter in a dynamic proxy, then uses reflection to set AdapterView's internal
 * selected and next-selected positions to INVALID_POSITION. When the spinner then asks for the
 * view at a negative position, the proxy inflates a simple item that shows getPrompt(). Every
 * other adapter call passes straight through to the wrapped adapter.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BluSpinner extends Spinner {

  public BluSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public BluSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BluSpinner(Context context) {
    super(context);
  }

  @Override
  public void setAdapter(SpinnerAdapter orig) {
      // AbsSpinner.setAdapter selects the first item of a non-empty adapter, so the positions must
      // be reset after this call, not before it.
      super.setAdapter(wrapAdapter(orig));

      // clear the initial selection so the prompt is shown
      try {
          // Hidden AdapterView methods are looked up by name. If a platform lacks them, the lookup
          // throws, and setAdapter rethrows that as a RuntimeException.
          Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
          m.setAccessible(true);
          m.invoke(this, INVALID_POSITION);

          m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
          m.setAccessible(true);
          m.invoke(this, INVALID_POSITION);

      } catch (Exception e) {
          throw new RuntimeException(e);
      }
  }

  /**
   * The proxy implements only SpinnerAdapter, so getAdapter() returns the proxy and cannot be cast
   * to the adapter's concrete class.
   */
  protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
    return (SpinnerAdapter) Proxy.newProxyInstance(
            adapter.getClass().getClassLoader(),
            new Class[] { SpinnerAdapter.class },
            new AdapterProxyHandler(adapter)
    );
  }

  protected class AdapterProxyHandler implements InvocationHandler {

    protected SpinnerAdapter adapter;

    protected Method getViewMethod;

    protected AdapterProxyHandler(final SpinnerAdapter adapter) {
      this.adapter = adapter;

      try {
        // Kept so invoke can recognise getView calls by comparing Method objects.
        getViewMethod = SpinnerAdapter.class.getMethod(
                "getView", int.class, View.class, ViewGroup.class);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      try {
        // Only getView with a negative position is intercepted; for example, position -1 yields
        // the prompt view. getDropDownView and every other method go to the wrapped adapter.
        return method.equals(getViewMethod) && (int) args[0] < 0 ?
                getViewOrPrompt((int) args[0], (View) args[1], (ViewGroup) args[2])
                : method.invoke(adapter, args);
      } catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so callers see the adapter's own exception.
        throw e.getTargetException();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    protected View getViewOrPrompt(final int position, final View convertView,
                                   final ViewGroup parent) {
      View view;

      // invoke passes only negative positions here, so the else branch is reached only through
      // other callers.
      if (position < 0) {
        // A fresh view is inflated on every prompt request, and convertView is ignored in that
        // case.
        TextView text = (TextView) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(android.R.layout.simple_spinner_item, parent, false);
        view = text;
        text.setText(getPrompt());
      } else {
        view = adapter.getView(position, convertView, parent);
      }

      return view;
    }

  }

}
