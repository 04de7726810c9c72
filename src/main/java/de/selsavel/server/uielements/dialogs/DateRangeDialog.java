/*
 * Shows a modal window in which the user picks a start and an end date, and reports the choice
 * through a callback when the window closes. The constructor builds the two date fields and the OK
 * and Cancel buttons, binds the fields to a DateRangeBean through a Binder with cross-checking
 * validators, and loads the given bean's dates. OK validates and sets the dateRangeSelected flag
 * before closing, while Cancel clears it. The close listener reads the flag and calls onOk, which
 * writes a new bean and passes its dates to the listener, or onCancel, which passes two nulls.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.data.Binder;
import com.vaadin.data.ValidationException;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.tools.Localizer;

import java.time.LocalDate;
import java.time.chrono.ChronoLocalDate;
import java.util.Objects;
import java.util.function.BiConsumer;

import tools.DateTools;

public class DateRangeDialog extends Window {

  private static final long serialVersionUID = -104587314264044759L;

  /** Beans **/
  private final Binder<DateRangeBean> binder;
  /** Flag, if date selection was finished with "OK" */
  private boolean dateRangeSelected;

  /** Notify once the value of dateselection has changes */
  private final transient BiConsumer<LocalDate, LocalDate> valueListener;

  /* UI Items */
  protected final DateField startDateField;
  protected final DateField endDateField;

  /**
   * Constructor.
   *
   * @param bean
   * @param valueListener
   */
  public DateRangeDialog(final DateRangeBean bean, final BiConsumer<LocalDate, LocalDate> valueListener) {
    super();
    binder = new Binder<>();
    // Starts false so that closing through the window's own close control, without pressing OK, is
    // reported as a cancel.
    dateRangeSelected = false;
    super.setId("dateRangeDialog");
    super.setModal(true);
    super.setResizable(false);
    super.addStyleName("date-range-dialog");
    // Runs on every close, whether from the buttons or the window frame, so the flag is the only
    // way it can tell OK from Cancel.
    super.addCloseListener(
        e -> {
          if (dateRangeSelected) {
            onOk();
          } else {
            onCancel();
          }
          // Reset after each close, so a reopened dialog that is closed without OK reports a
          // cancel rather than repeating the earlier OK.
          dateRangeSelected = false;
        });

    // A null listener makes construction fail at once with a NullPointerException instead of
    // failing later, when the window closes.
    this.valueListener = Objects.requireNonNull(valueListener);

    startDateField = new DateField(Localizer.text("window.daterange.start"));
    startDateField.setDateFormat(DateTools.getDatePattern());
    endDateField = new DateField(Localizer.text("window.daterange.end"));
    endDateField.setDateFormat(DateTools.getDatePattern());
    final HorizontalLayout dateFields = new HorizontalLayout(startDateField, endDateField);

    final Button buttonOk = new Button(Localizer.text("ok"));
    buttonOk.addStyleName("primary");
    buttonOk.addClickListener(
        event -> {
          // Runs the required checks and both cross validators; on any failure the window stays
          // open and the flag is left unchanged.
          if (!binder.validate().isOk()) {
            Notification.show(Localizer.text("window.daterange.error"), Notification.Type.ERROR_MESSAGE);
            return;
          }
          // Set before close(), because the close listener reads this flag to choose between onOk
          // and onCancel.
          dateRangeSelected = true;
          close();
        });
    final Button buttonCancel = new Button(Localizer.text("cancel"));
    buttonCancel.addClickListener(
        event -> {
          dateRangeSelected = false;
          close();
        });
    final HorizontalLayout buttonsLayout = new HorizontalLayout(buttonOk, buttonCancel);

    final VerticalLayout layout = new VerticalLayout(dateFields, buttonsLayout);
    layout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);
    layout.addStyleName("date-range-dialog-layout");
    super.setContent(layout);

    // Set up the fields for editing the bean
    binder
        .forField(startDateField)
        .asRequired()
        .withValidator(
                (value, context) -> {
                  // The value is non-null here because asRequired rejects an empty field before
                  // this validator runs.
                  LocalDate startDate = value;
                  if (endDateField.getValue() != null) {
                    LocalDate endDate = endDateField.getValue();
                    // The same day on both sides passes because isAfter is false; a start on the
                    // 10th with an end on the 5th of the same month gives an error.
                    if (!startDate.isAfter(endDate)) {
                      endDateField.setComponentError(null); // Dummy call to enforce re-validation.
                      return ValidationResult.ok();
                    } else {
                      return ValidationResult.error(
                          Localizer.text("window.daterange.error.start.after.end"));
                    }
                  } else {
                    return ValidationResult.ok();
                  }
                })
        .bind(DateRangeBean::getStartDate, DateRangeBean::setStartDate);

    binder
        .forField(endDateField)
        .asRequired()
        .withValidator(
                (value, context) -> {
                  LocalDate endDate = value;
                  if (startDateField.getValue() != null) {
                    LocalDate startDate = startDateField.getValue();
                    // Mirrors the start check: an end equal to the start passes, and an end
                    // earlier than the start fails.
                    if (!endDate.isBefore(startDate)) {
                      startDateField.setComponentError(null); // Dummy call to enforce re-validation.
                      return ValidationResult.ok();
                    } else {
                      return ValidationResult.error(
                          Localizer.text("window.daterange.error.end.before.start"));
                    }
                  } else {
                    return ValidationResult.ok();
                  }
                })
        .bind(DateRangeBean::getEndDate, DateRangeBean::setEndDate);
    // Copies the bean's dates into the fields; the passed bean is only read, since onOk writes
    // into a new instance.
    binder.readBean(bean);
  }

  private void onOk() {
    // A new bean, so the caller's bean keeps its original dates and only the listener sees the
    // selection.
    final DateRangeBean resultBean = new DateRangeBean();
    try {
      // writeBean writes nothing if any field fails validation. The OK button validates before
      // closing, so this is not expected here; if it happens, the user sees an error notification.
      binder.writeBean(resultBean);
      valueListener.accept(resultBean.getStartDate(), resultBean.getEndDate());
    } catch (final ValidationException e) {
      Notification.show(Localizer.text("window.daterange.error"), Notification.Type.ERROR_MESSAGE);
    }
  }

  private void onCancel() {
    // Two nulls are how the listener learns that no range was chosen.
    valueListener.accept(null, null);
  }

  /**
   * Bean used for communication to UI
   *
   */
  public static class DateRangeBean {
    /**
     * Plain mutable holder; both dates stay null when the no-argument constructor is used.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    public DateRangeBean() {
      // nothing to do here
    }

    public DateRangeBean(final LocalDate startDate, final LocalDate endDate) {
      this.startDate = startDate;
      this.endDate = endDate;
    }

    public LocalDate getStartDate() {
      return startDate;
    }

    public void setStartDate(final LocalDate startDate) {
      this.startDate = startDate;
    }

    public LocalDate getEndDate() {
      return endDate;
    }

    public void setEndDate(final LocalDate endDate) {
      this.endDate = endDate;
    }
  }
}
