package velverix.activitysdk;

import java.util.Date;

public class User {
  private String name = "";
  private String email = "";
  private String phone = "";
  private String gender = "";
  private long dob = 0;
  private boolean employed = false;
  private String employmentType = "";
  private String educationType = "";
  private boolean married = false;
  private int age = 0;
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getEmail() {
    return email;
  }
  public void setEmail(String email) {
    this.email = email;
  }
  public String getPhone() {
    return phone;
  }
  public void setPhone(String phone) {
    this.phone = phone;
  }
  public String getGender() {
    return gender;
  }
  public void setGender(String gender) {
    this.gender = gender;
  }
  public long getDob() {
    return dob;
  }
  public void setDob(long dob) {
    this.dob = dob;
  }
  public boolean isEmployed() {
    return employed;
  }
  public void setEmployed(boolean employed) {
    this.employed = employed;
  }
  public String getEmploymentType() {
    return employmentType;
  }
  public void setEmploymentType(String employmentType) {
    this.employmentType = employmentType;
  }
  public String getEducationType() {
    return educationType;
  }
  public void setEducationType(String educationType) {
    this.educationType = educationType;
  }
  public boolean isMarried() {
    return married;
  }
  public void setMarried(boolean married) {
    this.married = married;
  }
  public int getAge() {
    return age;
  }
  public void setAge(int age) {
    this.age = age;
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append("Name: " + name + ", Email: " + email);
      sb.append(", Phone: " + phone + ", Gender: " + gender);
      sb.append(", DOB: " + (new Date(dob)).toLocaleString());
      sb.append( ", IsEmployed: " + employed + ", EmploymentType: " + employmentType);
      sb.append(", EducationType: " + educationType + ", IsMarried: " + married);
      sb.append(", Age: " + age);
    }
    catch(Exception ex){}
    return sb.toString();
  }
}
