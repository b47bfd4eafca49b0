/*
 * Serializable holder for a stream's postal address, filled entirely through the constructor; its
 * fields stay public and mutable.
 */
package hu.dalvotra.android.lire.backend.dao.wrapped;

import java.io.Serializable;

public class StreamAddress implements Serializable {

	/**
	 * Arguments map one-to-one onto the same-named fields in declared order; any of them may be
	 * null, since nothing is checked.
	 */
	public StreamAddress(String street, String streetNumber, String city,
			String adminArea, String adminArea1, String adminArea2,
			String adminArea3, String country) {
				
		this.street=street;
		this.streetNumber=streetNumber;
		this.city=city;
		this.adminArea=adminArea;
		this.adminArea1=adminArea1;
		this.adminArea2=adminArea2;
		this.adminArea3=adminArea3;
		this.country=country;
	}
    public String street;
    public String streetNumber;
    public String city;
    public String adminArea;
    public String adminArea1;
    public String adminArea2;
    public String adminArea3;
    public String country;
	
    private static final long serialVersionUID = 4822160349254921868L;
}
