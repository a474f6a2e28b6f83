/*
 * Carries the details of a parking facility for JSON mapping: string lists for infrastructure,
 * administration and restriction entries, the accepted payment methods, the maximum drive-in
 * height and width, and the number of levels. Every field is marked Expose, which counts when the
 * Gson instance is set to handle only exposed fields; a field added without the annotation would
 * then be left out. The boxed Double and Integer types let a missing value stay null instead of
 * turning into zero.
 */
package com.fenvovel.entity.service.model.common.parking;

import com.google.gson.annotations.Expose;
import com.fenvovel.entity.service.model.v4.PaymentMethod;

import java.util.List;

/**
 * GSON class to hold parking facility details.
 */
public class ParkingFacilityDetails {

	@Expose
	private List<String> facilityInfrastructures;

	@Expose
	private List<String> facilityAdministration;

	@Expose
	private List<String> facilityRestrictions;

	@Expose
	private List<PaymentMethod> paymentMethods;

	@Expose
	private Double driveMaxHeight;

	@Expose
	private Double driveMaxWidth;

	@Expose
	private Integer facilityLevels;

	public List<String> getFacilityInfrastructures() {
		return facilityInfrastructures;
	}

	public void setFacilityInfrastructures(List<String> facilityInfrastructures) {
		this.facilityInfrastructures = facilityInfrastructures;
	}

	public List<String> getFacilityAdministration() {
		return facilityAdministration;
	}

	public void setFacilityAdministration(List<String> facilityAdministration) {
		this.facilityAdministration = facilityAdministration;
	}

	public List<String> getFacilityRestrictions() {
		return facilityRestrictions;
	}

	public void setFacilityRestrictions(List<String> facilityRestrictions) {
		this.facilityRestrictions = facilityRestrictions;
	}

	public List<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	public Double getDriveMaxHeight() {
		return driveMaxHeight;
	}

	public void setDriveMaxHeight(Double driveMaxHeight) {
		this.driveMaxHeight = driveMaxHeight;
	}

	public Double getDriveMaxWidth() {
		return driveMaxWidth;
	}

	public void setDriveMaxWidth(Double driveMaxWidth) {
		this.driveMaxWidth = driveMaxWidth;
	}

	public Integer getFacilityLevels() {
		return facilityLevels;
	}

	public void setFacilityLevels(Integer facilityLevels) {
		this.facilityLevels = facilityLevels;
	}
}
