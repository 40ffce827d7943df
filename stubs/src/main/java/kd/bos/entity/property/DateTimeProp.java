// Stand-in for the host platform's class: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
