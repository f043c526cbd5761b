/*
 * Holds one insurance policy: provider, name, number, start and end dates, coverage and a claim
 * number, each as a plain field with accessors. Every value except the Long id is a String, so
 * dates and coverage are neither parsed nor checked here. Any of them may be null.
 */
package garrelia.org.aice.dto;

import java.io.Serializable;

public class InsuranceDTO extends APIResponseErrorDTO implements Serializable {

	private Long id;
	
	private String policyProvider;
	private String policyName;
	private String policyNumber;
	/**
	 * Dates are free text with no enforced format, so comparing or ordering policies requires the
	 * caller to parse them.
	 */
	private String policyStartDateStr;
	private String policyEndDateStr;
	
	private String policyCoverage;
	/**
	 * Only one claim number fits per object; calling the setter again replaces the earlier value.
	 */
	private String claimNumber;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPolicyProvider() {
		return policyProvider;
	}
	public void setPolicyProvider(String policyProvider) {
		this.policyProvider = policyProvider;
	}
	public String getPolicyName() {
		return policyName;
	}
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	public String getPolicyNumber() {
		return policyNumber;
	}
	public void setPolicyNumber(String policyNumber) {
		this.policyNumber = policyNumber;
	}
	public String getPolicyStartDateStr() {
		return policyStartDateStr;
	}
	public void setPolicyStartDateStr(String policyStartDateStr) {
		this.policyStartDateStr = policyStartDateStr;
	}
	public String getPolicyEndDateStr() {
		return policyEndDateStr;
	}
	public void setPolicyEndDateStr(String policyEndDateStr) {
		this.policyEndDateStr = policyEndDateStr;
	}
	public String getPolicyCoverage() {
		return policyCoverage;
	}
	public void setPolicyCoverage(String policyCoverage) {
		this.policyCoverage = policyCoverage;
	}
	public String getClaimNumber() {
		return claimNumber;
	}
	public void setClaimNumber(String claimNumber) {
		this.claimNumber = claimNumber;
	}

	
}
