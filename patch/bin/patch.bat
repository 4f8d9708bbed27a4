@echo off
rem Starts the patch tool of the install root this script lies in, as <root>\bin\patch.bat.
rem Further settings (-Dcom.talvazo.patchEnv=... and the like) go in PATCH_OPTS, which a restart keeps.
setlocal
for %%i in ("%~dp0..") do set "ROOT=%%~fi"
for %%f in ("%ROOT%\lib\bootstrap\bes-patch*.jar") do set "CP=%%~ff"
set "JAVA=java"
if defined JAVA_HOME set "JAVA=%JAVA_HOME%\bin\java"
"%JAVA%" %PATCH_OPTS% "-Dcom.talvazo.installRoot=%ROOT%" -cp "%CP%" com.talvazo.patch.cli.PatchLauncher %*
