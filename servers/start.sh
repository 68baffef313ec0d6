#!/usr/bin/env bash
# Installs and starts, on loopback, the servers that the tests need. Idempotent.
set -e
