# Installs a self-signed app: trusts its certificate (once, as administrator), installs the package
# from the download site through its app installer file, and starts it.
$ErrorActionPreference = "Stop"
# BEGIN VARS
$CertName = "CN=Example"
$FSName = "example"
$PackageName = "com.example.app"
$Site = "https://example.com/download"
$AppInstallerFile = "example.appinstaller"
# END VARS

$CertFile = Join-Path $env:TEMP "$FSName.crt"
Invoke-WebRequest -UseBasicParsing -Uri "$Site/$FSName.crt" -OutFile $CertFile
if (-not (Get-ChildItem Cert:\LocalMachine\TrustedPeople | Where-Object { $_.Subject -eq $CertName })) {
    Write-Host "Trusting the certificate of $CertName, which needs administrator rights."
    Start-Process powershell -Verb RunAs -Wait -ArgumentList "-NoProfile -Command Import-Certificate -FilePath `"$CertFile`" -CertStoreLocation Cert:\LocalMachine\TrustedPeople"
}
Write-Host "Installing $PackageName from $Site"
Add-AppxPackage -AppInstallerFile "$Site/$AppInstallerFile"
# BEGIN LAUNCH
start "shell:appsFolder\$PackageName!App"
# END LAUNCH
